/*
 * Envelope fields inherited by response models: handle, message id, type, raw text, sender and
 * sequence.
 */
package com.cydenia.vuesdk.model.response;

public abstract class VueBaseResponse {
	public long handle;
	public String messageId;
	public String type;
	public String raw;
	public String sender;
	public int sequence;
}
