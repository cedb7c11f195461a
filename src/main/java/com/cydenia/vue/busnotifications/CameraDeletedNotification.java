/*
 * Event payload carrying the identifier of a deleted camera, set in the constructor and never
 * changed.
 */
package com.cydenia.vue.busnotifications;

public class CameraDeletedNotification {

    private String mDeletedCameraId;

    public CameraDeletedNotification(String deleteCameraId) {
        mDeletedCameraId = deleteCameraId;
    }

    public String getDeletedCameraId() {
        return mDeletedCameraId;
    }
}
