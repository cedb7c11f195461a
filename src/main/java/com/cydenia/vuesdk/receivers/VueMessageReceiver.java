package com.cydenia.vuesdk.receivers;

/**
 * T is the message type handed to onMessageAction; identifier is set once at construction.
 */
public abstract class VueMessageReceiver<T> {
    public String identifier;

    public VueMessageReceiver(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Passes each message straight to onMessageAction with no filtering.
     */
    public void onMessageReceived(T response) {
        onMessageAction(response);
    }

    /**
     * Abstract Message Action Method
     * This method is called from onMessageReceived for each received message
     */
    public abstract void onMessageAction(T response);
}
