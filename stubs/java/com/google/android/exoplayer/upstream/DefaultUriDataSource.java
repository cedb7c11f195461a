// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): reads a local file or an http(s) URL.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DefaultUriDataSource implements DataSource {

    private final String mUserAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * The bandwidth meter is ignored here, while ExoPlayer's DefaultUriDataSource reports each
     * transfer to it.
     */
    public DefaultUriDataSource(Context context, DefaultBandwidthMeter listener, String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public InputStream open(String uri) throws IOException {
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null || parsed.getScheme().equals("file")) {
            return new FileInputStream(parsed.getScheme() == null ? uri : parsed.getPath());
        }
        URLConnection connection = new URL(uri).openConnection();
        connection.setRequestProperty("User-Agent", mUserAgent);
        return connection.getInputStream();
    }
}
