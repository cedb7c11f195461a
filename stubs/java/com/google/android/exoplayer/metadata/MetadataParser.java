// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): parses timed metadata of type T.
package com.google.android.exoplayer.metadata;

public interface MetadataParser<T> {
}
