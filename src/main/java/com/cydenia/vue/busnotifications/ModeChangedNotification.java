/*
 * Event with no data; its type alone signals that a mode changed.
 */
package com.cydenia.vue.busnotifications;

public class ModeChangedNotification {

    public ModeChangedNotification() {}
}
