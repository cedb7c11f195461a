/*
 * Marks authentication requests. It only passes the result callback on to VueRequest.
 */
package com.cydenia.vuesdk.model.request;

import com.cydenia.vuesdk.callbacks.VueCallback;

public abstract class VueAuthenticationRequest extends VueRequest
{
    public VueAuthenticationRequest(VueCallback resultCallback)
    {
        super(resultCallback);
    }
}
