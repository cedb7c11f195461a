package com.cydenia.vue.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

/**
 * Class to be used for API calls
 * Made to be similar to BaseCallback except has the ability to cancel the callback
 * before API call returns (so no action happens when API call is returned and it has already
 * been cancelled)
 */
public abstract class CancelableCallback implements BaseCallback{
    private static final String TAG = CancelableCallback.class.getSimpleName();
    boolean mCancelled;
    long mCreatedTime;

    public CancelableCallback(){
        super();
        mCancelled = false;
        // Creation time in epoch milliseconds.
        mCreatedTime = new Date().getTime();
    }

    @Override
    public void onSuccess(Object dataObject){
        // Subclasses implement onSuccessAction rather than overriding this, so the cancel check is
        // kept.
        if (!mCancelled){
            onSuccessAction(dataObject);
        }
    }

    @Override
    public void onFailure(String error){
        Log.i(TAG, "onFailure called,  isCancelled=" + mCancelled);
        if (!mCancelled){
            // Failures whose message contains "AMQP" are logged and never reach onFailedAction.
            if (!TextUtils.isEmpty(error) && error.contains("AMQP")){
                Log.i(TAG, "received AMQP error");
            } else {
                onFailedAction(error);
            }
        }
    }

    public void onReconnected(){
        if (!mCancelled) {
            onReconnectedAction();
        }
    }

    /**
     * Cannot be undone; every later success, failure or reconnect is ignored, and already-running
     * actions are not interrupted.
     */
    public void cancel(){
        mCancelled = true;
    }

    protected abstract void onSuccessAction(Object dataObject);

    protected abstract void onFailedAction(String error);

    protected void onReconnectedAction(){

    }
}
