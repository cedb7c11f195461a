/*
 * Runnable whose runIfNotCancelled work is skipped if cancel was called before run executes.
 */
package com.cydenia.vue.model;

public abstract class RunnableCancelable implements Runnable {
    private boolean mCancelled;

    public RunnableCancelable(){
        super();
        mCancelled = false;
    }

    public void run() {
        if (!mCancelled) {
            runIfNotCancelled();
        }
    }

    protected abstract void runIfNotCancelled();

    public void cancel(){
        mCancelled = true;
    }
}
