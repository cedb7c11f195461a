/*
 * Base for SDK requests. Each one gets a random UUID string as its id at construction and keeps
 * its result callback. execute runs performRequest only on the first call, and later calls do
 * nothing.
 */
package com.cydenia.vuesdk.model.request;

import com.cydenia.vuesdk.callbacks.VueCallback;

import java.util.UUID;

public abstract class VueRequest
{
    public VueCallback callback;
    public final String id;
    private boolean mFinalized;
    
    public VueRequest(VueCallback resultCallback)
    {
        callback = resultCallback;
        id = UUID.randomUUID().toString();
    }
    
    public void execute()
    {
        if(!mFinalized)
        {
            mFinalized = true;
            
            performRequest();
        }
    }
    
    public abstract void performRequest();
}
