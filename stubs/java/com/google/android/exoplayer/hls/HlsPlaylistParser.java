// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): reads an HLS media playlist's length from its #EXTINF lines.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().equals("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header: " + connectionUrl);
        }
        double durationSec = 0;
        // Only #EXTINF lengths are read and no segments, variants or other tags are kept, unlike
        // the library, so a master playlist gives length zero.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                try {
                    durationSec += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma));
                } catch (NumberFormatException e) {
                    throw new IOException("Bad #EXTINF line: " + line);
                }
            }
        }
        return new HlsPlaylist(connectionUrl, Math.round(durationSec * 1000000));
    }
}
