/*
 * Runnable that can be cancelled before it runs. Once cancel has been called, run skips
 * runIfNotCancelled, which subclasses implement.
 */
package com.cydenia.vuesdk.model;

public abstract class VueCancellableRunnable implements Runnable
{
    private boolean mCancelled;
    
    public void cancel()
    {
        mCancelled = true;
    }
    
    public void run()
    {
        if(!mCancelled)
        {
            runIfNotCancelled();
        }
    }
    
    public abstract void runIfNotCancelled();
}
