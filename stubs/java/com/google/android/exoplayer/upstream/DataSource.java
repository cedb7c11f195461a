// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): reads the data at a URI.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    /**
     * Unlike ExoPlayer's DataSource, which opens a DataSpec and reads itself, this returns a
     * stream.
     */
    InputStream open(String uri) throws IOException;
}
