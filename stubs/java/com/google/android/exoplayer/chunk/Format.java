// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): the format of a loaded chunk.
package com.google.android.exoplayer.chunk;

public class Format {
}
