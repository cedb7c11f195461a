// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): renders one track of a sample source.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    private final SampleSource mSource;

    TrackRenderer(SampleSource source) {
        mSource = source;
    }

    long getDurationUs() {
        return mSource.getDurationUs();
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
