/*
 * Callback contract that receives either a decoded message or an error string.
 */
package com.cydenia.vuesdk.internal.callbacks;

import com.cydenia.vuesdk.model.BaseMessage;

public interface P2PClientMessageCallback {
    void onMessageReceived(BaseMessage message);
    void onFailed(String strError);
}
