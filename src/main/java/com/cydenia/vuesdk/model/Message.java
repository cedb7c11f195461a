/*
 * Message with a data block that holds a description and a numeric code. createCopy returns a
 * Message, so the data block survives copying.
 */
package com.cydenia.vuesdk.model;

import android.text.TextUtils;

public class Message extends BaseMessage {
    public Data data;

    public static class Data {
        public String description;
        public int code;
    }

    /**
     * This repeats the base field copying instead of calling super, because the base version
     * returns a plain BaseMessage with no data.
     */
    public BaseMessage createCopy() {
    	Message message = new Message();
    	
    	message.handle = handle;
        if (!TextUtils.isEmpty(messageId)) {
            message.messageId = String.copyValueOf(messageId.toCharArray());
        }
        if (!TextUtils.isEmpty(type)) {
            message.type = String.copyValueOf(type.toCharArray());
        }
        if (!TextUtils.isEmpty(sender)) {
            message.sender = String.copyValueOf(sender.toCharArray());
        }
        message.sequence = sequence;
        if (!TextUtils.isEmpty(raw)) {
            message.raw = String.copyValueOf(raw.toCharArray());
        }

        // A null data block stays null in the copy. An empty description becomes null, while code
        // is copied as is.
        if (data != null) {
        	message.data = new Data();
        	
        	if (!TextUtils.isEmpty(data.description)) {
                message.data.description = String.copyValueOf(data.description.toCharArray());
            }
            message.data.code = data.code;
        }

        return message;
    }
}
