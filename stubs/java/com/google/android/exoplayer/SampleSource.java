// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): where a renderer's media comes from.
package com.google.android.exoplayer;

public interface SampleSource {

    /** The media's length in microseconds, or ExoPlayer.UNKNOWN_TIME. */
    long getDurationUs();
}
