// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): hands a track's timed metadata to a MetadataRenderer; with nothing decoded, there is none.
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;

public class MetadataTrackRenderer<T> {

    public interface MetadataRenderer<T> {

        void onMetadata(T metadata);
    }

    /**
     * Ignores its arguments, so onMetadata is never called, unlike ExoPlayer's renderer.
     */
    public MetadataTrackRenderer(SampleSource source, MetadataParser<T> metadataParser,
            MetadataRenderer<T> metadataRenderer, Looper metadataRendererLooper) {
    }
}
