/*
 * Plain P2P message record. createCopy builds a new BaseMessage with the same handle, sequence and
 * string values.
 */
package com.cydenia.vuesdk.model;

import android.text.TextUtils;

public class BaseMessage {
    public long handle;
    public String messageId;
    public String type;
    public String raw;
    public String sender;
    public int sequence;

    /**
     * The result is always a plain BaseMessage, so subclass fields are not carried over unless a
     * subclass overrides this method.
     */
    public BaseMessage createCopy() {
    	BaseMessage newMessage = new BaseMessage();
    	
    	newMessage.handle = handle;
        // Null and empty strings are both skipped, so an empty source value becomes null in the
        // copy.
        if (!TextUtils.isEmpty(messageId)) {
            newMessage.messageId = String.copyValueOf(messageId.toCharArray());
        }
        if (!TextUtils.isEmpty(type)) {
            newMessage.type = String.copyValueOf(type.toCharArray());
        }
        if (!TextUtils.isEmpty(sender)) {
            newMessage.sender = String.copyValueOf(sender.toCharArray());
        }
        newMessage.sequence = sequence;
        if (!TextUtils.isEmpty(raw)) {
            newMessage.raw = String.copyValueOf(raw.toCharArray());
        }

        return newMessage;
    }
}
