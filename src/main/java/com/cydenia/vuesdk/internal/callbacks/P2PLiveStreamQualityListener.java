package com.cydenia.vuesdk.internal.callbacks;

import com.cydenia.vuesdk.internal.P2PCamera;

/**
 * Reports the live stream's current frame size, frame rate and whether the frame was a keyframe.
 */
public interface P2PLiveStreamQualityListener {
    void onQualityUpdate(P2PCamera camera, int width, int height, float frameRate, boolean bKeyframe);
}
