package com.cydenia.vue.busnotifications;

/**
 * Carries no data; its type alone signals the event.
 */
public class ConnectedToServerNotification {
    /**
     * Notification for when the app connects to the server.
     */
    public ConnectedToServerNotification() {}
}
