/*
 * Event payload carrying the error text from a failed server connection attempt.
 */
package com.cydenia.vue.busnotifications;

public class ConnectToServerFailedNotification {
    private String mError;

    public ConnectToServerFailedNotification(String error) {
        mError = error;
    }

    public String getError() {
        return mError;
    }
}
