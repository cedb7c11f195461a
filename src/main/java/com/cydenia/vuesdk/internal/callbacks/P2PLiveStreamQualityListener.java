package com.cydenia.vuesdk.internal.callbacks;

import com.cydenia.vuesdk.internal.P2PCamera;

/**
 * Reports the live stream's RTCP statistics: jitter, packets lost, the fraction lost and whether
 * they are for video.
 */
public interface P2PLiveStreamQualityListener {
    void onQualityUpdate(P2PCamera camera, int jitter, int packetsLost, float packetsLostFraction, boolean isVideo);
}
