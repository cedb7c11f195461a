/*
 * Event payload recording only whether a video download succeeded.
 */
package com.cydenia.vue.busnotifications;

public class VideoDownloadFinishedEvent {
    private boolean mSuccess;

    public VideoDownloadFinishedEvent(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
