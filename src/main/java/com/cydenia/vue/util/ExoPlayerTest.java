/*
 * Builds and starts ExoPlayer playback in one of two ways, with all state kept in static fields.
 * tryExoPlayer plays a single transport-stream segment directly through an ExtractorSampleSource
 * that feeds a video renderer and an audio renderer. tryHlsPlay instead loads an HLS playlist file
 * from the app's files directory with a ManifestFetcher; once it is parsed, manifestCallback
 * builds an HLS chunk and sample source and the same two renderers, then prepares the player.
 * saveTempHLSFile writes that playlist file, so it has to run before tryHlsPlay. The remaining
 * listeners only log events or do nothing.
 */
package com.cydenia.vue.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.metadata.Id3Parser;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;

import java.io.FileOutputStream;
import java.io.IOException;

public class ExoPlayerTest {

    private static final String TAG = ExoPlayerTest.class.getSimpleName();
    /**
     * Holds the fetcher created by tryHlsPlay; each call to tryHlsPlay replaces it.
     */
    static ManifestFetcher<HlsPlaylist> playlistFetcher;
    /**
     * Context captured by tryHlsPlay and read later by manifestCallback, which has no other way to
     * reach it; it stays null until tryHlsPlay has run.
     */
    static Context scontext;
    /**
     * The one player instance shared by both entry points; each call to tryHlsPlay or tryExoPlayer
     * replaces it with a newly created player.
     */
    static ExoPlayer exoPlayer;
    /**
     * Built at class load with the no-argument Handler constructor, so it binds to the looper of
     * the thread that first uses this class; the manifest callback and renderer events are
     * delivered on that looper.
     */
    static Handler mainHandler = new Handler();
    /**
     * Passed to ExoPlayer.Factory.newInstance as the buffered duration needed before playback
     * resumes after a rebuffer (5000 ms); minBufferMs below is the amount needed before it first
     * starts (1000 ms).
     */
    final static int minRebufferMs = 5000;
    final static int minBufferMs = 1000;
    /**
     * Size of the player and of each renderer array; both paths put video at index 0 and audio at
     * index 1.
     */
    final static int RENDERER_COUNT = 2;

    /**
     * Allocation unit of each DefaultAllocator; multiplied by BUFFER_SEGMENT_COUNT it gives the
     * sample source buffer budget, 64 * 1024 * 256 = 16,777,216 bytes (16 MiB).
     */
    private final static int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private final static int BUFFER_SEGMENT_COUNT = 256;


    /**
     * Invoked once by the fetcher started in tryHlsPlay; on success it assembles the HLS pipeline
     * and starts playback, on failure it only logs.
     */
    static ManifestFetcher.ManifestCallback<HlsPlaylist> manifestCallback = new ManifestFetcher.ManifestCallback<HlsPlaylist>() {

        @Override
        public void onSingleManifest(HlsPlaylist manifest) {
            // A new allocator, bandwidth meter and timestamp adjuster are built for each manifest,
            // so nothing is shared with the pipeline built by tryExoPlayer.
            LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();
            String userAgent = Util.getUserAgent(scontext, "ExoPlayerTest");
            // Same path string that tryHlsPlay loaded the playlist from; HlsChunkSource uses it as
            // the playlist's URI.
            String playlistPath = scontext.getFilesDir() + "tmptst.m3u8";
            // Segment reads go through this data source, which reports transfers to the same
            // bandwidthMeter that the chunk source consults.
            DataSource dataSource = new DefaultUriDataSource(scontext, bandwidthMeter, userAgent);

            HlsChunkSource chunkSource = new HlsChunkSource(true, dataSource, playlistPath, manifest, DefaultHlsTrackSelector.newDefaultInstance(scontext), bandwidthMeter, timestampAdjusterProvider, 1);
            // Buffer budget is the same 16 MiB; load events go to hlsSampleSourceEventListener on
            // mainHandler.
            HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT, mainHandler, hlsSampleSourceEventListener, 0);
            // Scales video to fit its surface; 5000 is the allowed joining time in milliseconds
            // and 50 the dropped-frame count at which onDroppedFrames is reported.
            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(scontext, sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, mainHandler, videoEventListener, 50);
            // null means no DRM session manager, and true lets clear samples play before any keys
            // are ready; output goes to the music audio stream.
            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null, true,  mainHandler, audioListener, AudioCapabilities.getCapabilities(scontext), AudioManager.STREAM_MUSIC);
            MetadataTrackRenderer<Object> id3Renderer = new MetadataTrackRenderer<Object>(sampleSource, new Id3Parser(), metadataRenderer, mainHandler.getLooper());
            // Both renderers read from the one sample source, each taking the track type it
            // handles.
            TrackRenderer[] trackRenderers = new TrackRenderer[RENDERER_COUNT];
            trackRenderers[0] = videoRenderer;
            trackRenderers[1] = audioRenderer;


            // prepare needs the filled renderer array; setPlayWhenReady(true) then lets playback
            // begin as soon as enough media is buffered, with state changes reported to
            // exoListener.
            exoPlayer.prepare(trackRenderers);
            exoPlayer.setPlayWhenReady(true);

        }

        // A failed load or parse is only logged, and the player created by tryHlsPlay is left
        // unprepared.
        @Override
        public void onSingleManifestError(IOException e) {
            Log.e(TAG, "onSingleManifestError: " + e.getMessage());
        }
    };
    /**
     * Discards any metadata it is given.
     */
    private static MetadataTrackRenderer.MetadataRenderer  metadataRenderer =  new MetadataTrackRenderer.MetadataRenderer() {
        @Override
        public void onMetadata(Object metadata) {

        }
    };
    /**
     * Every callback is empty, so HLS load progress, load errors and format changes go unobserved.
     */
    private static HlsSampleSource.EventListener hlsSampleSourceEventListener = new HlsSampleSource.EventListener() {
        @Override
        public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {

        }

        @Override
        public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {

        }

        @Override
        public void onLoadCanceled(int sourceId, long bytesLoaded) {

        }

        @Override
        public void onLoadError(int sourceId, IOException e) {

        }

        @Override
        public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {

        }

        @Override
        public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {

        }
    };

    /**
     * Registered on each new player; logs playback state changes as ExoPlayer's numeric state
     * values, plus player errors.
     */
    static ExoPlayer.Listener exoListener = new ExoPlayer.Listener() {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.i(TAG, "onPlayerStateChanged: " + playbackState);
        }

        @Override
        public void onPlayWhenReadyCommitted() {
            Log.i(TAG, "onPlayWhenReadyCommitted: ");
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.i(TAG, "onPlayerError: " + e.getMessage());
        }
    };

    /**
     * Logs one fixed message per event and drops the event's arguments, so frame counts, sizes and
     * exception details are not recorded.
     */
    static MediaCodecVideoTrackRenderer.EventListener videoEventListener = new MediaCodecVideoTrackRenderer.EventListener() {
        @Override
        public void onDroppedFrames(int count, long elapsed) {
            Log.i(TAG, "MediaCodecVideoTrackRendere:  onDroppedFrames:");
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.i(TAG, "MediaCodecVideoTrackRendere:  onVideoSizeChanged:");
        }

        @Override
        public void onDrawnToSurface(Surface surface) {
            Log.i(TAG, "MediaCodecVideoTrackRendere:  onDrawnToSurface:");
        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
            Log.i(TAG, "MediaCodecVideoTrackRendere:  onDecoderInitializationError:");
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            Log.i(TAG, "MediaCodecVideoTrackRendere:  onCryptoError:");
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
            Log.i(TAG, "MediaCodecVideoTrackRendere:  onDecoderInitialized:");
        }
    };
    /**
     * Like the video listener, logs only a fixed string per event, without the exception or buffer
     * figures.
     */
    static MediaCodecAudioTrackRenderer.EventListener audioListener = new MediaCodecAudioTrackRenderer.EventListener() {
        @Override
        public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
            Log.i(TAG, "MediaCodecAudioTrackRenderer:  onDroppedFrames:");
        }

        @Override
        public void onAudioTrackWriteError(AudioTrack.WriteException e) {
            Log.i(TAG, "MediaCodecAudioTrackRenderer:  onAudioTrackWriteError:");
        }

        @Override
        public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
            Log.i(TAG, "MediaCodecAudioTrackRenderer:  onAudioTrackUnderrun:");
        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
            Log.i(TAG, "MediaCodecAudioTrackRenderer:  onDecoderInitializationError:");
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            Log.i(TAG, "MediaCodecAudioTrackRenderer:  onCryptoError:");
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
            Log.i(TAG, "MediaCodecAudioTrackRenderer:  onDecoderInitialized:");
        }
    };


    /**
     * Starts the HLS path: it stores the context for manifestCallback, creates a new player and
     * requests one load of the playlist file; the rest happens later in manifestCallback on
     * mainHandler's looper.
     */
    public static void tryHlsPlay(Context context) {
        scontext = context;
        exoPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, minBufferMs, minRebufferMs);
        exoPlayer.addListener(exoListener);
        String userAgent = Util.getUserAgent(context, "ExoPlayerTest");
        String playlistPath = context.getFilesDir() + "tmptst.m3u8";
        HlsPlaylistParser parser = new HlsPlaylistParser();
        // No bandwidth meter here, since this source only reads the playlist file, not media
        // segments.
        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, userAgent);
        playlistFetcher = new ManifestFetcher<>(playlistPath, dataSource, parser);
        // Returns before the load finishes; the result arrives through manifestCallback on the
        // given looper.
        playlistFetcher.singleLoad(mainHandler.getLooper(), manifestCallback);
    }

    /**
     * Plays one transport-stream segment with no playlist: the extractor source demuxes it and
     * feeds the same video and audio renderer pair that the HLS path uses.
     */
    public static void tryExoPlayer(Context context) {
        Log.i(TAG, "tryExoPlayer called");
        exoPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, minBufferMs, minRebufferMs);
        exoPlayer.addListener(exoListener);

        Uri uri = Uri.parse("http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p1.ts");

        String userAgent = Util.getUserAgent(context, "ExoPlayerTest");
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        // The null listener means the meter measures throughput but posts no events.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, null);
        DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
        // Buffer budget is 16 MiB, as in the HLS path.
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, mainHandler, videoEventListener, 50);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null, true,  mainHandler, audioListener, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        TrackRenderer[] trackRenderers = new TrackRenderer[RENDERER_COUNT];
        trackRenderers[0] = videoRenderer;
        trackRenderers[1] = audioRenderer;

        // Preparation and playback run asynchronously, so the log after this runs before any media
        // has loaded.
        exoPlayer.prepare(trackRenderers);
        exoPlayer.setPlayWhenReady(true);

        Log.i(TAG, "finished tryExoPlayer function");
    }


    /**
     * Writes a fixed HLS media playlist of 36 remote segments, closed by EXT-X-ENDLIST, to the
     * path that tryHlsPlay reads, replacing any earlier copy; durations sum to 4.046444 + 34 * 4 +
     * 1.111111 = 141.157555 s.
     */
    public static void saveTempHLSFile(Context context) {
        String HLS_TEXT = "#EXTM3U\n" +
                "#EXT-X-VERSION:3\n" +
                "#EXT-X-TARGETDURATION:5\n" +
                "#EXT-X-MEDIA-SEQUENCE:1\n" +
                "#EXTINF:4.046444,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p1.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p2.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p3.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p4.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p5.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p6.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p7.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p8.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p9.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p10.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p11.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p12.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p13.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p14.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p15.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p16.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p17.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p18.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p19.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p20.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p21.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p22.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p23.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p24.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p25.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p26.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p27.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p28.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p29.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p30.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p31.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p32.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p33.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p34.ts\n" +
                "#EXTINF:4.000000,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p35.ts\n" +
                "#EXTINF:1.111111,\n" +
                "http://sample.vodobox.net/skate_phantom_flex_4k/low/skate_phantom_flex_4k_228_144p36.ts\n" +
                "#EXT-X-ENDLIST\n";
        // Any I/O failure while opening, writing or closing is logged and swallowed, so callers
        // cannot tell whether the file was written.
        try {

            String playlistPath = context.getFilesDir() + "tmptst.m3u8";
            // If write throws, the stream is still closed by the finally block.
            FileOutputStream fout = new FileOutputStream(playlistPath);
            try {
                // getBytes uses the platform default charset; the playlist text is plain ASCII, so
                // the bytes do not depend on it.
                fout.write(HLS_TEXT.getBytes());

                fout.flush();
            } finally {
                fout.close();
            }
        } catch (IOException ioex) {
            Log.e(TAG, "ioex " + ioex.getMessage());
        }

    }


}
