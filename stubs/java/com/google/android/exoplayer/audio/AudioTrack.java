// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): the audio output's errors.
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }

    private AudioTrack() {
    }
}
