/*
 * Runs doTask on the shared background thread from P2PThreadUtil, then posts to the main looper to
 * report the result. Ok calls onSuccess(null); any other result calls onFailure with type Other
 * and the result's display text.
 */
package com.cydenia.vuesdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.cydenia.vuesdk.VueSDKConstants;
import com.cydenia.vuesdk.internal.P2PClientConstants.P2PErrResult;
import com.cydenia.vuesdk.internal.callbacks.P2PResponseCallback;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.util.P2PThreadUtil;

public abstract class P2PTask {

    P2PResponseCallback mResponseCallback;
    /**
     * The result is delivered only when this is true, which setResponseCallback sets; the
     * constructor that takes a callback sets it false.
     */
    boolean mUseCallback;
    /**
     * Checked on the main thread when the result is posted; doTask still runs to completion.
     */
    boolean mCancelled = false;

    public P2PTask(){
    }

    public P2PTask(P2PResponseCallback responseCallback){
        mUseCallback = false;
        mResponseCallback = responseCallback;
    }

    public void setResponseCallback(P2PResponseCallback responseCallback){
        mResponseCallback = responseCallback;
        mUseCallback = true;
    }


    protected abstract P2PErrResult doTask();

    public void execute() {
        // The same runnable is queued on every call.
        P2PThreadUtil.sharedInstance().addRunnableToSharedBackgroundThread(mMyRunnable);
    }

    Runnable mMyRunnable =new Runnable(){
        @Override
        public void run() {

            final P2PErrResult errResult = doTask(); //Run the actual Task on the thread

            Handler handler = new Handler(Looper.getMainLooper()); // This looper actually gets the Main Looper,  so it will run on the UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A cancelled task or a missing callback drops the result without notice.
                    if (!mCancelled && mUseCallback && mResponseCallback != null) {
                        if (errResult == P2PErrResult.Ok) {
                            mResponseCallback.onSuccess(null);
                        } else {
                            mResponseCallback.onFailure(new VueErrorResponse(VueSDKConstants.VueErrorType.Other, errResult.displayValue()));
                        }
                    }
                }
            });
        }
    };

    public void cancel(boolean mayInterrupt){
        // Only suppresses the callback; mayInterrupt has no effect, and the background work is not
        // stopped.
        mCancelled = true;
    }
}
