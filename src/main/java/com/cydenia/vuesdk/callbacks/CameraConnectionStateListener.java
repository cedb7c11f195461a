package com.cydenia.vuesdk.callbacks;

public interface CameraConnectionStateListener {
    void onCameraConnecting(String cameraId);

    void onCameraConnected(String cameraId, String liveStreamUrl, String connectionDescription);

    void onCameraDisconnecting(String cameraId);

    void onCameraDisconnected(String cameraId);

    void onCameraConnectFailed(String cameraId);

    /**
     * Reports link quality for a camera; the units of jitter and packetsLost are not fixed by this
     * interface.
     */
    void onCameraQualityReport(String cameraId, int jitter, int packetsLost, float fractionLost, boolean isVideo);
}
