/*
 * Turns send results into callbacks on a P2PClientMessageCallback, and does nothing at all when no
 * callback was supplied. A success becomes a BaseMessage or a Message; a failure becomes a copied
 * string.
 */
package com.cydenia.vuesdk.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.cydenia.vuesdk.internal.callbacks.P2PClientMessageCallback;
import com.cydenia.vuesdk.model.BaseMessage;
import com.cydenia.vuesdk.model.Message;

public class MessageCallbackClass {
    private static final String TAG = MessageCallbackClass.class.getSimpleName();

    Context mContext;

    P2PClientMessageCallback mOnMessageReceivedCallback;
    Gson mGson;

    public MessageCallbackClass(Context inContext, P2PClientMessageCallback inOnMessageReceivedCallback) {
        mContext = inContext;
        mOnMessageReceivedCallback = inOnMessageReceivedCallback;
        mGson = new Gson();
    }

    public void onMessageSendSuccess(String msgId, String repTo, String inMessage, int seq, long handleReference)  {
        // Take action on the message
        if( mOnMessageReceivedCallback != null ) {
            BaseMessage msg = new BaseMessage();
            // A non-empty payload gives a plain BaseMessage carrying the text and sequence. A null
            // or empty payload instead gives a Message whose sender is repTo and whose raw text is
            // the empty string. Either way, raw is never left null.
            if(!TextUtils.isEmpty(inMessage) ){
                Log.i(TAG, "onMessageSendSuccess with raw data: " + inMessage);
                msg.raw = String.copyValueOf(inMessage.toCharArray());
                msg.sequence = seq;
            }
            else {
                msg = new Message();
                msg.sender = repTo;
                msg.sequence = seq;
                msg.raw = "";
            }
            // Both kinds of message get the message id and handle, whichever branch built them.
            msg.messageId = msgId;
            msg.handle = handleReference;

            mOnMessageReceivedCallback.onMessageReceived(msg);
        }
    }

    public void onMessageSendFailed(String inMessage) {
        Log.e(TAG, "onMessageSendFailed: " + inMessage);

        if( mOnMessageReceivedCallback != null ) {
            // inMessage must be non-null, because toCharArray is called on it. The copy holds the
            // same characters as the original.
            String finalMessage = String.copyValueOf(inMessage.toCharArray());
            mOnMessageReceivedCallback.onFailed(finalMessage);
        }
    }
}
