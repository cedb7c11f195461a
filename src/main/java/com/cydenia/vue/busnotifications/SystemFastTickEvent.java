package com.cydenia.vue.busnotifications;

/**
 * Carries no data; its type alone signals the event.
 */
public class SystemFastTickEvent {
    /**
     * Notification for each fast system tick.
     */
    public SystemFastTickEvent() {}
}
