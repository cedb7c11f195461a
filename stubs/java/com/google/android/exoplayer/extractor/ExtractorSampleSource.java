// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): the media of one file; its length is unknown without decoding it.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

public class ExtractorSampleSource implements SampleSource {

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
    }

    @Override
    public long getDurationUs() {
        // Always unknown here; the library learns it once prepared.
        return ExoPlayer.UNKNOWN_TIME;
    }
}
