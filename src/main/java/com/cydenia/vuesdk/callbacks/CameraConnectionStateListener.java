package com.cydenia.vuesdk.callbacks;

public interface CameraConnectionStateListener {
    void onCameraConnecting(String cameraId);

    void onCameraConnected(String cameraId, String username, String token);

    void onCameraDisconnecting(String cameraId);

    void onCameraDisconnected(String cameraId);

    void onCameraConnectFailed(String cameraId);

    /**
     * Reports link quality for a camera; the units of quality and packetloss are not fixed by this
     * interface.
     */
    void onCameraQualityReport(String cameraId, int quality, int framerate, float packetloss, boolean dropframe);
}
