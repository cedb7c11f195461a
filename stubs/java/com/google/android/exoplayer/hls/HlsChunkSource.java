// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): the chunks of an HLS playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

public class HlsChunkSource {

    final HlsPlaylist mPlaylist;

    public HlsChunkSource(boolean isMaster, DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
            DefaultHlsTrackSelector trackSelector, DefaultBandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider, int adaptiveMode) {
        mPlaylist = playlist;
    }
}
