/*
 * Delivers the outcome of a P2P request to the Android main thread, at most once per instance. The
 * first doCallback call sets mComplete and posts either onMessageReceived or onFailed. Later calls
 * are ignored. completedCallback sets the same flag without posting anything, which silences any
 * later report. The class given at construction is only stored and returned by
 * getResponseMessageClass.
 */
package com.cydenia.vuesdk.internal.callbacks;

import android.os.Handler;
import android.os.Looper;

import com.cydenia.vuesdk.model.BaseMessage;

public abstract class P2PMessageReceivedCallback
{
    boolean mComplete = false;
    Class mResponseMessageClass;

    public P2PMessageReceivedCallback(Class responseMessageClass)
    {
        mResponseMessageClass = responseMessageClass;
    }

    public void doCallback(boolean bSuccess, final String strError, final BaseMessage message)
    {
        // This check makes the completion flag shared by doCallback, completedCallback and
        // isComplete, so only the first caller gets to post a result.
        if(!mComplete)
        {
            mComplete = true;
            // A Handler bound to the main looper makes the subclass methods run on the UI thread,
            // whichever thread called doCallback.
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());

            if(bSuccess)
            {
                mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onMessageReceived(message);
                    }
                });
            }
            else
            {
                mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onFailed(strError);
                    }
                });
            }
        }
    }

    protected abstract void onMessageReceived(BaseMessage message);
    protected abstract void onFailed(String strError);

    public void completedCallback()
    {
        mComplete = true;
    }
    
    public boolean isComplete()
    {
        return mComplete;
    }
    
    public Class getResponseMessageClass()
    {
        return mResponseMessageClass;
    }
}
