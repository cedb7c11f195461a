/*
 * Pairs a connection-state listener with the wall-clock time, in milliseconds since the epoch,
 * when the holder was created. Neither field can change afterwards.
 */
package com.cydenia.vuesdk.callbacks;

import java.util.Date;

public class CameraConnectionStateListenerHolder {
    public final CameraConnectionStateListener cameraConnectionStateListener;
    public final long initTime;

    public CameraConnectionStateListenerHolder(CameraConnectionStateListener cameraConnectionStateListener) {
        this.cameraConnectionStateListener = cameraConnectionStateListener;
        this.initTime = new Date().getTime();
    }
}
