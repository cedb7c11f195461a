// Stand-in for ExoPlayer r1 (a renderer: plain stand-in).
package com.google.android.exoplayer;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
