package com.cydenia.vue.busnotifications;

/**
 * Carries no data; its type alone signals the event.
 */
public class DisconnectedFromServerNotification {
    /**
     * Notification for when the app disconnects from the server.
     */
    public DisconnectedFromServerNotification() {}
}
