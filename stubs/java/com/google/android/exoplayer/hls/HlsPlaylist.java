// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): a parsed HLS playlist.
package com.google.android.exoplayer.hls;

public class HlsPlaylist {

    public final String baseUri;
    final long durationUs;

    HlsPlaylist(String baseUri, long durationUs) {
        this.baseUri = baseUri;
        this.durationUs = durationUs;
    }
}
