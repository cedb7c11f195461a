// Stand-in for ExoPlayer r1 (a renderer: plain stand-in).
package com.google.android.exoplayer.upstream;

public class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
