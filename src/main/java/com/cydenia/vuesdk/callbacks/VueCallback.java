/*
 * Wraps result delivery for a response of type T so that nothing reaches the subclass after cancel
 * has been called. The final onSuccess and onFailure check the cancel flag before calling the
 * subclass's abstract actions. Nothing can reset the flag, so cancelling cannot be undone.
 */
package com.cydenia.vuesdk.callbacks;

import com.cydenia.vuesdk.internal.callbacks.P2PResponseCallback;
import com.cydenia.vuesdk.model.response.VueErrorResponse;

import java.util.Date;

@SuppressWarnings("unused")
public abstract class VueCallback<T> implements P2PResponseCallback<T> {
    private static final String TAG = VueCallback.class.getSimpleName();

    boolean mCancelled = false;
    long mCreatedTime;


    public VueCallback() {
        mCreatedTime = new Date().getTime();
    }

    @Override
    public final void onSuccess(T response) {
        if (!mCancelled) {
            onSuccessAction(response);
        }
    }

    @Override
    public final void onFailure(VueErrorResponse errorResponse) {
        if (!mCancelled) {
            onFailedAction(errorResponse);
        }
    }


    /**
     * Calling this before or after a result arrives has the same effect: every later onSuccess or
     * onFailure call is ignored.
     */
    public final void cancel(){
        mCancelled = true;
    }

    protected abstract void onSuccessAction(T response);

    protected abstract void onFailedAction(VueErrorResponse errorResponse);
}
