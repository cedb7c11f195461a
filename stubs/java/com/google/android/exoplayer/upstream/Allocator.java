// Stand-in for ExoPlayer r1 (a renderer: plain stand-in).
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
