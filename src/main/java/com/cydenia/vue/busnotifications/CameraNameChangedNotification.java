/*
 * Event payload pairing a camera's identifier with its new name, both fixed at construction and
 * exposed only through getters.
 */
package com.cydenia.vue.busnotifications;

public class CameraNameChangedNotification {

    private String mCameraId;
    private String mCameraName;

    public CameraNameChangedNotification(String cameraId, String newName) {
        mCameraId = cameraId;
        mCameraName = newName;
    }

    public String getCameraId() {
        return mCameraId;
    }

    public String getCameraName() { return mCameraName; }
}
