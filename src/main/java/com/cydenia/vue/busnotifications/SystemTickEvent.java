package com.cydenia.vue.busnotifications;

/**
 * Carries no data; its type alone signals the event.
 */
public class SystemTickEvent {
    /**
     * Notification for each system tick.
     */
    public SystemTickEvent() {}
}
