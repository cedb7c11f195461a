// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): the ID3 metadata parser.
package com.google.android.exoplayer.metadata;

public class Id3Parser implements MetadataParser<Object> {
}
