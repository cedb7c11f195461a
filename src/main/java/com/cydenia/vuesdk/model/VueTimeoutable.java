/*
 * Implemented by objects that must react when a timeout fires.
 */
package com.cydenia.vuesdk.model;

public interface VueTimeoutable {
	public void timeout();
}
