/*
 * Event payload wrapping the DiscoveredCamera passed to the constructor, which getDiscoveredCamera
 * returns as is.
 */
package com.cydenia.vue.busnotifications;

import com.cydenia.vue.model.DiscoveredCamera;

public class CameraDiscoveredNotification {
    DiscoveredCamera mDiscoveredCamera;

    public CameraDiscoveredNotification(DiscoveredCamera discoveredCamera) {
        mDiscoveredCamera = discoveredCamera;
    }

    public DiscoveredCamera getDiscoveredCamera() {
        return mDiscoveredCamera;
    }
}
