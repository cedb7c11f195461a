// Stand-in for ExoPlayer r1 (a renderer: plain stand-in).
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class UriLoadable {

    public interface Parser<T> {

        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    private UriLoadable() {
    }
}
