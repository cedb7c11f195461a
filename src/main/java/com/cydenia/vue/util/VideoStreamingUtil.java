/*
 * Plays a camera's recorded video as an HLS stream through ExoPlayer, one request at a time, from
 * a single shared instance. playVideoForCamera asks the media client for items near the start time
 * and keeps the usable video items. It writes them to an m3u8 playlist file and hands that file to
 * an inner Player, which fetches the playlist, builds video and audio renderers, seeks to the
 * start time and reports started, buffering and error events to one listener. An integer state
 * machine, together with request and stop timestamps, decides whether late callbacks still count.
 * A request that arrives while another is in progress is queued in mNextTimeToPlay and replayed by
 * onFinishedAction once the util is idle again. Position updates come from bus tick events while a
 * stream is running.
 */
package com.cydenia.vue.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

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
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.metadata.Id3Parser;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer.util.Util;
import com.squareup.otto.Subscribe;
import com.cydenia.vue.busnotifications.SystemTickEvent;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.VueSDKConstants;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.VueMediaItem;
import com.cydenia.vuesdk.model.response.GetMediaResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.util.VueThreadUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class VideoStreamingUtil {

    private static final String TAG = VideoStreamingUtil.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Set by initialize; sharedInstance throws until then, and a second initialize replaces the
     * instance along with all its state.
     */
    private static VideoStreamingUtil sVideoStreamingUtil;

    /**
     * Held while prepareHlsFile writes the playlist file and while the Player creates the fetcher
     * that reads it, so those two steps never interleave across threads.
     */
    private final Object mFileLock = new Object();
    /**
     * Appended as is to the files-directory path string, once in prepareHlsFile and twice in
     * Player, to form the one playlist path; all three places must build it the same way.
     */
    private static final String M3U8_FILE_NAME = "tmpstream.m3u8";

    private Context mContext;

    /**
     * Each allocator segment is 64 KiB (65,536 bytes); with MAIN_BUFFER_SEGMENTS the sample source
     * buffer is 256 * 65,536 = 16,777,216 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private static final int MAIN_BUFFER_SEGMENTS = 256;

    /**
     * States of the request machine held in mCurrentState: idle, fetching the media list, loading
     * the player, playing, a load being cancelled, and a playing player being stopped.
     * onPlaylistReceived and the READY handler check CANCEL_LOADING and STOPPING to drop a player
     * that finished loading after it was no longer wanted.
     */
    private static final int PLAYER_STATE_IDLE = 0;
    private static final int PLAYER_STATE_LOADING_PLAYLIST = 1;
    private static final int PLAYER_STATE_LOADING_VIDEO = 2;
    private static final int PLAYER_STATE_VIDEO_PLAYING = 3;
    private static final int PLAYER_STATE_CANCEL_LOADING_VIDEO = 4;
    private static final int PLAYER_STATE_STOPPING_VIDEO = 5;

    /**
     * Video items kept from the last media response; index 0 supplies the start time that player
     * positions are measured from. Set to null by onFinishedAction.
     */
    private ArrayList<VueMediaItem> mPlaylistMedia;

    /**
     * Read and written only inside main-thread runnables, so repeated register or unregister calls
     * have no extra effect.
     */
    private boolean mBusRegistered;

    private int mCurrentState;
    /**
     * Start time of a request waiting to be served, or -1 when none is queued; onFinishedAction
     * replays it together with mNextCameraIdToPlay.
     */
    private long mNextTimeToPlay;
    private String mNextCameraIdToPlay;
    private boolean mCancelLoadingPlayer;
    /**
     * Wall-clock ms when the current load began; each request captures it so that callbacks from
     * an older load can tell they are stale. It is reset to 0 on READY and on finish.
     */
    private long mTimeLastVideoLoadBegun;
    /**
     * Wall-clock ms of the latest stop of a playing player; the stop timeout acts only for the
     * stop that set it.
     */
    private long mStopVideoTimestamp;
    /**
     * The READY handler compares this field with the next one: a stop at or after the last play
     * request means the ready player is stopped instead of shown.
     */
    private long mLastRequestPlayTime;
    private long mLastRequestStopTime;
    /**
     * Requested start time of the load in progress, used as the stream start when the Player is
     * created.
     */
    private long mLastStartTime;

    private TextureView mVideoTextureView;
    private MediaController mMediaController;

    private VideoStreamUtilListener mVideoUtilStreamListener;

    /////////////   Player   //////////////////////////////////////

    final static int RENDERER_COUNT = 2;
    /**
     * Passed to ExoPlayer.Factory.newInstance as the buffered ms needed to start playback and to
     * resume after a rebuffer.
     */
    final static int minBufferMs = 1000;
    final static int minRebufferMs = 5000;

    /**
     * The Player for the current load or playback; it is replaced for each new load and set to
     * null by onFinishedAction. onLoadError compares against it to ignore a superseded player.
     */
    private Player mVideoPlayer;

    /**
     * Wraps one ExoPlayer for one request: startStreaming fetches the playlist file,
     * onPlaylistReceived builds the renderers, prepares, seeks and attaches the surface, and
     * cancel stops and releases. Its own mPlayerState tracks how far setup got, so cancel knows
     * whether stop is needed.
     */
    public class Player {

        /**
         * Setup progress read by cancel; the field starts at FETCHING_PLAYLIST (0) by default.
         */
        public static final int PLAYER_STATE_FETCHING_PLAYLIST = 0;
        public static final int PLAYER_STATE_PREPARING = 1;
        public static final int PLAYER_STATE_PLAYING = 2;
        public static final int PLAYER_STATE_FINISHED = 3;

        /**
         * Both values are in seconds, as the ×1000 conversions to ExoPlayer ms show: the first
         * playlist item's start and the requested start. Their difference is the initial seek
         * offset.
         */
        private long mFirstMediaItemStartTime;
        private long mStreamStartTime;

        private int mPlayerState;

        private PlayerControl mPlayerControl;
        private ExoPlayer mExoPlayer;

        private MediaController mMediaController;
        private TextureView mTextureView;

        private Surface mSurface;

        /**
         * Created on the thread that constructs the Player; its looper receives the playlist
         * callback and all renderer and sample-source events.
         */
        Handler mHandler = new Handler();

        /**
         * Set only by cancel and never cleared; checked before the ExoPlayer is created, before
         * the fetcher is created and before prepare.
         */
        private boolean mCancelled;

        private ManifestFetcher<HlsPlaylist> mPlaylistFetcher;
        private ManifestFetcher.ManifestCallback<HlsPlaylist> mManifestCallback = new ManifestFetcher.ManifestCallback<HlsPlaylist>() {

            @Override
            public void onSingleManifest(HlsPlaylist manifest) {

                onPlaylistReceived(manifest);

            }

            @Override
            public void onSingleManifestError(IOException e) {
                Log.e(TAG, "onSingleManigestError: " + e.getMessage());
                // The load ends here: the player is released and the util returns to idle, which
                // starts a request queued meanwhile; a load not cancelled reports the error.
                cancel();
                if (mCurrentState == PLAYER_STATE_LOADING_VIDEO) {
                    mExoPlayerListener.onPlayerError(new ExoPlaybackException("onSingleManifestError"));
                }
                VideoStreamingUtil.this.onFinishedAction();
            }
        };

        /**
         * Receives ID3 metadata and only logs it.
         */
        private MetadataTrackRenderer.MetadataRenderer mMetadataRenderer = new MetadataTrackRenderer.MetadataRenderer() {
            @Override
            public void onMetadata(Object o) {
                Log.i(TAG, "onMetadata");
            }
        };

        private ExoPlayer.Listener mExoPlayerListener = new ExoPlayer.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                Log.i(TAG, "onPlayerStateChanged: " + playbackState);

                if (playbackState == ExoPlayer.STATE_READY) {

                    if (DEBUG) {
                        Log.i(TAG, "(VID_DEBUG) onPlayerStateChanged READY");
                    }

                    boolean dontPlayVideo = false;

                    // A stop at or after the last play request, or a cancel or stop state, means
                    // nothing is waiting for this player any more.
                    if (mLastRequestStopTime >= mLastRequestPlayTime || mCurrentState == PLAYER_STATE_CANCEL_LOADING_VIDEO || mCurrentState == PLAYER_STATE_STOPPING_VIDEO) {
                        dontPlayVideo = true;
                    }

                    // VIDEO_PLAYING is set even when the video will not be shown, because
                    // stopVideoPlaying cancels a player only from that state; from CANCEL_LOADING
                    // it would merely set the state again.
                    mPlayerState = Player.PLAYER_STATE_PLAYING;
                    mCurrentState = PLAYER_STATE_VIDEO_PLAYING;

                    if (dontPlayVideo) {
                        if (DEBUG) {
                            Log.i(TAG, "(VID_DEBUG) READY but dontPlayVideo is true, calling stop and returning");
                        }
                        stopVideoPlaying();
                        return;
                    }

                    // Playback is ready, so the load-begun timestamp is cleared
                    if (mTimeLastVideoLoadBegun > 0) {
                        mTimeLastVideoLoadBegun = 0;
                    }

                    if (mVideoUtilStreamListener != null) {
                        if (DEBUG) {
                            Log.i(TAG, "(VID_DEBUG) READY calling listeners onVideoStarted");
                        }
                        mVideoUtilStreamListener.onVideoStarted();
                    }

                } else if (playbackState == ExoPlayer.STATE_ENDED) {
                    if (DEBUG) {
                        Log.i(TAG, "(VID_DEBUG) onPlayerStateChanged ENDED");
                    }
                    // FINISHED makes cancel call stop before release.
                    mPlayerState = Player.PLAYER_STATE_FINISHED;

                    // The finished player is released, as the util drops it on returning to idle.
                    cancel();
                    // Returns the util to idle and replays any queued request.
                    onFinishedAction();
                } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
                    if (DEBUG) {
                        Log.i(TAG, "(VID_DEBUG) onPlayerStateChanged BUFFERING");
                    }

                    if (mVideoUtilStreamListener != null) {
                        mVideoUtilStreamListener.onVideoBuffering();
                    }


                }



            }

            @Override
            public void onPlayWhenReadyCommitted() {
                Log.i(TAG, "onPlayWhenReadyCommitted: ");
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                Log.i(TAG, "onPlayerError: " + e.getMessage());

                // Errors only notify the listener; this handler leaves the state machine as it is.
                if (mVideoUtilStreamListener != null) {
                    mVideoUtilStreamListener.onVideoError();
                }
            }
        };

        /**
         * Only onLoadError acts; the other sample-source events are just logged.
         */
        private HlsSampleSource.EventListener mHlsSampleSourceEventListener = new HlsSampleSource.EventListener() {
            @Override
            public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
                Log.i(TAG, "HlsSampleSource.EventListener:  onLoadStarted:");

            }

            @Override
            public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
                Log.i(TAG, "HlsSampleSource.EventListener:  onLoadCompleted:" + "  bytesLoaded:" + bytesLoaded + "  mediaStartTimeMs:" + mediaStartTimeMs + "  sourceId:" + sourceId);

            }

            @Override
            public void onLoadCanceled(int sourceId, long bytesLoaded) {
                Log.i(TAG, "HlsSampleSource.EventListener:  onLoadCanceled:");

            }

            @Override
            public void onLoadError(int sourceId, IOException e) {
                Log.i(TAG, "HlsSampleSource.EventListener:  onLoadError:");

                // We check to make sure that the Player sending this event is still the one clients want
                if (mVideoPlayer == Player.this) {
                    Log.i(TAG, "onLoadError:  Sending Error");
                    // Simulate Player being in Error State
                    ExoPlaybackException operationFailed = new ExoPlaybackException("HlsSampleSource onLoadError");
                    // Routed through the ExoPlayer error handler, so sample-load errors and
                    // playback errors reach the listener the same way.
                    mExoPlayerListener.onPlayerError(operationFailed);
                } else {
                    Log.i(TAG, "onLoadError:  Player is different");
                }

            }

            @Override
            public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
                Log.i(TAG, "HlsSampleSource.EventListener:  onUpstreamDiscarded:");

            }

            @Override
            public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
                Log.i(TAG, "HlsSampleSource.EventListener:  onDownstreamFormatChanged:");

            }
        };

        /**
         * Video renderer events are only logged; none of them reaches the listener.
         */
        private MediaCodecVideoTrackRenderer.EventListener mVideoEventListener = new MediaCodecVideoTrackRenderer.EventListener() {
            @Override
            public void onDroppedFrames(int count, long elapsed) {
                Log.i(TAG, "MediaCodecVideoTrackRenderer:  onDroppedFrames:");

            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                Log.i(TAG, "MediaCodecVideoTrackRenderer:  onVideoSizeChanged:");

            }

            @Override
            public void onDrawnToSurface(Surface surface) {
                Log.i(TAG, "MediaCodecVideoTrackRenderer:  onDrawnToSurface:");

            }

            @Override
            public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
                Log.i(TAG, "MediaCodecVideoTrackRenderer:  onDecoderInitializationError:");

            }

            @Override
            public void onCryptoError(MediaCodec.CryptoException e) {
                Log.i(TAG, "MediaCodecVideoTrackRenderer:  onCryptoError:");

            }

            @Override
            public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
                Log.i(TAG, "MediaCodecVideoTrackRenderer:  onDecoderInitialized:");

            }
        };

        /**
         * Audio renderer events are only logged; none of them reaches the listener.
         */
        private MediaCodecAudioTrackRenderer.EventListener mAudioEventListener = new MediaCodecAudioTrackRenderer.EventListener() {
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
         * Releases any previous ExoPlayer. Then, unless cancelled, it creates a new one and starts
         * an asynchronous single load of the playlist file, which continues in onPlaylistReceived
         * or the error callback on mHandler's looper.
         */
        public void startStreaming(TextureView textureView, MediaController mediaController, long firstMediaBaseItemStartTime, long streamStartTime) {

            Log.i(TAG, "Player startStreaming called");

            if (mExoPlayer != null) {
                mExoPlayer.release();
                mExoPlayer = null;
            }

            if (mCancelled) {
                return;
            }

            // Two renderers, matching the video and audio array built in onPlaylistReceived.
            mExoPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, minBufferMs, minRebufferMs);
            mExoPlayer.addListener(mExoPlayerListener);

            mStreamStartTime = streamStartTime;
            mFirstMediaItemStartTime = firstMediaBaseItemStartTime;

            mPlayerControl = new PlayerControl(mExoPlayer);
            mMediaController = mediaController;
            mTextureView = textureView;

            HlsPlaylistParser parser = new HlsPlaylistParser();


            String finalUrl = mContext.getFilesDir() + M3U8_FILE_NAME;

            String userAgent = Util.getUserAgent(mContext, "VueApp");

            synchronized (mFileLock) {
                // Rechecked under the lock, so a cancel that comes after the ExoPlayer was created
                // still keeps the fetch from starting.
                if (mCancelled) {
                    return;
                }

                mPlaylistFetcher = new ManifestFetcher<HlsPlaylist>(finalUrl, new DefaultUriDataSource(mContext, userAgent), parser);

                // Set before the load starts, so a cancel during the fetch only releases the
                // player.
                mPlayerState = PLAYER_STATE_FETCHING_PLAYLIST;
                mPlaylistFetcher.singleLoad(mHandler.getLooper(), mManifestCallback);
            }


        }

        public ExoPlayer getExoPlayer() {
            return mExoPlayer;
        }

        public PlayerControl getPlayerControl() {
            return mPlayerControl;
        }

        /**
         * Marks the player cancelled, stops the ExoPlayer if prepare was reached, then releases it
         * and any surface. Later callbacks check mCancelled so they stop working on this player.
         */
        public void cancel() {

            if (DEBUG) {
                Log.i(TAG, "(VID_DEBUG) Player cancel called");
            }


            mCancelled = true;

            switch (mPlayerState) {
                case PLAYER_STATE_FETCHING_PLAYLIST:
                    break;
                case PLAYER_STATE_PREPARING:
                case PLAYER_STATE_PLAYING:
                case PLAYER_STATE_FINISHED:
                    // stop the player since it has started
                    mExoPlayer.stop();
                    break;
            }

            mExoPlayer.release();

            if (mSurface != null) {
                mSurface.release();
            }
        }

        /**
         * True when the player exists, is not cancelled, and time in seconds lies from the stream
         * start up to the loaded duration less a 60-second margin. Example: a duration of 600,000
         * ms gives 600 - 60 = 540, so with a stream start of 1,000 the times 1,000 to 1,539 are
         * ready and 1,540 is not.
         */
        public boolean isReadyToPlayAtTime(long time) {
            boolean returnValue = false;
            if (mExoPlayer != null) {
                long playerReadyDurationSec = mExoPlayer.getDuration() / 1000;
                playerReadyDurationSec -= 60;

                if (!mCancelled &&
                        time >= mStreamStartTime &&
                        time < (mStreamStartTime + playerReadyDurationSec)) {
                    returnValue = true;
                }

            }
            return returnValue;
        }

        /**
         * Runs on mHandler's looper once the playlist has been fetched: builds the source chain
         * and renderers, prepares the ExoPlayer and seeks to the requested start.
         */
        private void onPlaylistReceived(HlsPlaylist playlist) {

            if (DEBUG) {
                Log.i(TAG, "(VID_DEBUG) onPlaylistReceived called");
            }

            // A stop or cancel requested while the playlist was fetched cancels and releases this
            // player so it is never prepared; a cancelled load then returns the util to idle,
            // which starts a request queued meanwhile.
            if (mCurrentState == PLAYER_STATE_CANCEL_LOADING_VIDEO || mCurrentState == PLAYER_STATE_STOPPING_VIDEO) {
                if (DEBUG) {
                    Log.i(TAG, "(VID_DEBUG) currentState is :" + mCurrentState + "  setting mCancelled to true and returning");
                }
                cancel();
                if (mCurrentState == PLAYER_STATE_CANCEL_LOADING_VIDEO) {
                    VideoStreamingUtil.this.onFinishedAction();
                }
                return;
            }

            LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));


            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();
            String userAgent = Util.getUserAgent(mContext, "VueApp");
            String finalUrl = mContext.getFilesDir() + M3U8_FILE_NAME;
            // Shares bandwidthMeter with the chunk source below.
            DataSource dataSource = new DefaultUriDataSource(mContext, bandwidthMeter, userAgent);

            HlsChunkSource chunkSource = new HlsChunkSource(true,   // isMaster
                    dataSource,       // dataSource
                    finalUrl,         // playlistUrl
                    playlist,         // playlist
                    DefaultHlsTrackSelector.newDefaultInstance(mContext),   // trackSelector
                    bandwidthMeter,  //  bandwidthMeter
                    timestampAdjusterProvider,    //  timestampAdjusterProvider
                    1 // adaptiveMode
            );

            // Buffers up to 256 segments of 64 KiB (16 MiB); events go to mHandler with source id
            // 0.
            HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                    MAIN_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mHandler, mHlsSampleSourceEventListener, 0);


            // 5000 is the allowed joining time in ms and 50 is the dropped-frame count reported
            // through onDroppedFrames.
            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(mContext, sampleSource,
                    MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, mHandler, mVideoEventListener, 50);

            // Build the audio renderer.
            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                    MediaCodecSelector.DEFAULT, null, true, mHandler, mAudioEventListener, AudioCapabilities.getCapabilities(mContext), AudioManager.STREAM_MUSIC);



            // Build the metadata renderer; it is not added to the renderer list.
            Id3Parser id3Parser = new Id3Parser();
            new MetadataTrackRenderer<>(sampleSource, id3Parser, mMetadataRenderer, mHandler.getLooper());



            TrackRenderer[] renderers = new TrackRenderer[RENDERER_COUNT];
            renderers[0] = videoRenderer;
            renderers[1] = audioRenderer;

            // The player may have been cancelled while the renderers were built; in that case
            // nothing is prepared.
            if (mCancelled) {
                return;
            }

            if (DEBUG) {
                Log.i(TAG, "(VID_DEBUG) not cancelled, telling ExoPlayer to prepare");
            }
            mPlayerState = PLAYER_STATE_PREPARING;
            mExoPlayer.prepare(renderers);

            // Seek to the requested start time relative to the first media item
            long exoPlayerStartTimeMs = (mStreamStartTime - mFirstMediaItemStartTime) * 1000;
            // Example: a stream start of 1,030 and a first item of 1,000 give a seek to 30,000 ms.
            mExoPlayer.seekTo(exoPlayerStartTimeMs);

            // Playback starts only when the view already has a surface texture; otherwise the
            // player is prepared and seeked but never told to play and never given a surface.
            if (mTextureView.getSurfaceTexture() != null) {
                mExoPlayer.setPlayWhenReady(true);
                mSurface = new Surface(mTextureView.getSurfaceTexture());
                mExoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
            }

        }

        /**
         * Seeks the running ExoPlayer to a time in seconds, clamped to the first item's start.
         * Example: with a first item of 1,000, a time of 1,030 seeks to 30,000 ms, and a time of
         * 900 is raised to 1,000 and seeks to 0.
         */
        public void streamAtTime(long time) {

            if (time < mFirstMediaItemStartTime) {
                time = mFirstMediaItemStartTime;
            }

            long exoPlayerStartTimeMs = (time - mFirstMediaItemStartTime) * 1000;

            mExoPlayer.seekTo(exoPlayerStartTimeMs);
        }
    }

    /////////////////////////////////////////////////////////////

    public interface VideoStreamUtilListener {

        /**
         * Called on playback errors, including a failed playlist fetch and sample-load errors from
         * the current player.
         */
        public void onVideoError();
        public void onVideoBuffering();
        public void onVideoStarted();
        /**
         * systemTime is the first item's start plus the playback position in whole seconds, sent
         * on each bus tick.
         */
        public void onVideoTimeChanged(long systemTime);
    }

    /**
     * Starts idle with no request queued (-1).
     */
    private VideoStreamingUtil(Context context) {
        mContext = context;
        mCurrentState = PLAYER_STATE_IDLE;
        mNextTimeToPlay = -1;
    }

    public static void initialize(Context context) {
        sVideoStreamingUtil = new VideoStreamingUtil(context);
    }

    public static VideoStreamingUtil sharedInstance() {
        if (sVideoStreamingUtil == null) {
            throw new RuntimeException("VideoStreamingUtil must be initialized in the application class");
        }

        return sVideoStreamingUtil;
    }

    /**
     * Posts registration to the main thread; the flag is checked there, so several calls register
     * only once.
     */
    private void registerBus() {

        ThreadUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!mBusRegistered) {
                    mBusRegistered = true;

                    BusNotificationUtils.sharedInstance().register(VideoStreamingUtil.this);
                }
            }
        });
    }

    /**
     * Posted to the main thread like registerBus; unregisters only when registered.
     */
    private void unregisterBus() {

        ThreadUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mBusRegistered) {
                    mBusRegistered = false;

                    BusNotificationUtils.sharedInstance().unregister(VideoStreamingUtil.this);
                }
            }
        });

    }

    /**
     * Records the view, controller, listener and request as queued, then acts on the state. When
     * playing it seeks or stops; while a load is running it marks the load as cancelled; otherwise
     * it starts a new load. A queued request survives a stop or cancel and is replayed by
     * onFinishedAction.
     */
    public void playVideoForCamera(String cameraId, long startTime, TextureView textureView, MediaController mediaController, VideoStreamUtilListener videoUtilStreamListener) {
        if (DEBUG) {
            Log.i(TAG, "(VID_DEBUG) PlayVideo for camera called");
        }

        mVideoTextureView = textureView;
        mMediaController = mediaController;
        mVideoUtilStreamListener = videoUtilStreamListener;

        mNextTimeToPlay = startTime;
        mNextCameraIdToPlay = cameraId;

        if (mCurrentState == PLAYER_STATE_VIDEO_PLAYING) {
            if (DEBUG) {
                Log.i(TAG, "(VID_DEBUG) currentState is PLAYER_STATE_VIDEO_PLAYING");
            }

            // Seeking within the loaded window reuses the player; anything else stops it, and the
            // request left in mNextTimeToPlay plays once the stop finishes.
            if (canStreamAtTime(startTime)) {
                if (DEBUG) {
                    Log.i(TAG, "(VID_DEBUG) calling streamAtTime");
                }
                mVideoPlayer.streamAtTime(startTime);
                // The request is served, so nothing stays queued.
                mNextTimeToPlay = -1;

            } else {
                if (DEBUG) {
                    Log.i(TAG, "(VID_DEBUG) calling stopVideoPlaying");
                }
                stopVideoPlaying();
            }

        } else if (mCurrentState != PLAYER_STATE_IDLE && mCurrentState != PLAYER_STATE_STOPPING_VIDEO){
            if (DEBUG) {
                Log.i(TAG, "(VID_DEBUG) mCurrentState is ! PLAYER_STATE_IDLE, it is:" + mCurrentState +"  set to CANCEL_LOADING and return");
            }
            // The load in progress is wound up by its own callbacks, which end in onFinishedAction
            // and replay the queued request.
            mCurrentState = PLAYER_STATE_CANCEL_LOADING_VIDEO;

            return;

        } else { // idle state

            // Reached when idle or stopping. A stopping player is left to finish its cancel, and
            // its timeout no longer fires because the state changes here.
            mLastRequestPlayTime = new Date().getTime();
            mTimeLastVideoLoadBegun = new Date().getTime();
            mLastStartTime = startTime;
            // The request is served now, so nothing stays queued to be replayed when it finishes.
            mNextTimeToPlay = -1;
            mCurrentState = PLAYER_STATE_LOADING_PLAYLIST;

            // Identifies this request; callbacks compare it with mTimeLastVideoLoadBegun to ignore
            // responses to an older load.
            final long thisRequestTime = mTimeLastVideoLoadBegun;

            VueCallback<GetMediaResponse> getMediaCallback = new VueCallback<GetMediaResponse>() {
                @Override
                protected void onSuccessAction(GetMediaResponse getMediaResponse) {
                    if (DEBUG) {
                        Log.i(TAG, "(VID_DEBUG) getMediaCallback onSuccessAction");
                    }

                    // A cancel made while the media list was fetched ends the load and replays the
                    // queued request.
                    if (mCurrentState == PLAYER_STATE_CANCEL_LOADING_VIDEO) {

                        if (DEBUG) {
                            Log.i(TAG, "(VID_DEBUG) getMediaCallback state is CANCEL_LOADING, calling onFinishedAction");
                        }

                        VideoStreamingUtil.this.onFinishedAction();
                        return;
                    }

                    // A null or empty response is handled as a failure.
                    if (getMediaResponse == null || getMediaResponse.data == null || getMediaResponse.data.media == null || getMediaResponse.data.media.size() == 0) {
                        if (DEBUG) {
                            Log.i(TAG, "(VID_DEBUG) getMediaCallback, no Media calling onFailedAction");
                        }
                        onFailedAction(new VueErrorResponse(VueSDKConstants.VueErrorType.Other, "No media data"));
                        return;
                    }

                    // Only the current request, still waiting for its media list, may go on.
                    if (thisRequestTime == mTimeLastVideoLoadBegun && mCurrentState == PLAYER_STATE_LOADING_PLAYLIST) {

                        if (DEBUG) {
                            Log.i(TAG, "(VID_DEBUG) state and requestTime correct, will create playlist");
                        }

                        mPlaylistMedia = new ArrayList<VueMediaItem>();

                        for (int i = 0; i < getMediaResponse.data.media.size(); i++) {
                            VueMediaItem eachMediaItem = getMediaResponse.data.media.get(i);

                            // Only video items go into the playlist
                            if (eachMediaItem.type.equals("video") && eachMediaItem.contiguous != 0 && eachMediaItem.storage != null) {
                                // Only video items that prepareHlsFile writes go into the
                                // playlist, so the first one is where the player's position
                                // starts; if none remain the request fails as having no video data.
                                mPlaylistMedia.add(eachMediaItem);
                            }
                        }

                        if (mPlaylistMedia.size() == 0) {
                            onFailedAction(new VueErrorResponse(VueSDKConstants.VueErrorType.Other, "No video media data"));


                        } else {
                            startVideoStreaming(thisRequestTime);

                        }

                    } else {

                        if (DEBUG) {
                            Log.i(TAG, "(VID_DEBUG) state or requestTime not correct");
                        }
                    }

                }

                @Override
                protected void onFailedAction(VueErrorResponse errorResponse) {

                    // Cancelled or current loads return to idle; a failure of a stale request is
                    // ignored, so it cannot end a newer load.
                    if (mCurrentState == PLAYER_STATE_CANCEL_LOADING_VIDEO) {
                        if (DEBUG) {
                            Log.i(TAG, "(VID_DEBUG) getMediaCallback onFailedAction, state is CANCEL_LOADING, calling onFinishedAction");
                        }

                        VideoStreamingUtil.this.onFinishedAction();
                        return;
                    }

                    if (thisRequestTime == mTimeLastVideoLoadBegun && mCurrentState == PLAYER_STATE_LOADING_PLAYLIST) {
                        if (DEBUG) {
                            Log.i(TAG, "(VID_DEBUG) getMediaCallback onFailedAction, requestTime and state is correct, calling onFinishedAction");
                        }
                        VideoStreamingUtil.this.onFinishedAction();

                    } else {
                        if (DEBUG) {
                            Log.i(TAG, "(VID_DEBUG) getMediaCallback onFailedAction, requestTime or state NOT correct");
                        }

                    }

                }
            };

            if (DEBUG) {
                Log.i(TAG, "(VID_DEBUG) calling getMedia");
            }

            // Asks for video from ten seconds before startTime; the result arrives in
            // getMediaCallback.
            VueClient.sharedInstance().getMedia(cameraId, "video", startTime - 10, 0, 150, 0, getMediaCallback);

        }

    }

    /**
     * Writes the playlist file from mPlaylistMedia, creates a new Player starting at the first
     * item's time and the requested start, and registers for bus ticks. mPlaylistMedia must hold
     * at least one item.
     */
    public void startVideoStreaming(final long thisRequestTime) {

        if (DEBUG) {
            Log.i(TAG, "(VID_DEBUG) startVideoStreamingCalled");
        }

        if (mTimeLastVideoLoadBegun == thisRequestTime && mCurrentState != PLAYER_STATE_LOADING_PLAYLIST) {
            Log.e(TAG, "startVideoStreaming current state is INVALID.");
            // Maybe we should do something in error case instead of just continuing
        }

        if (DEBUG) {
            Log.i(TAG, "(VID_DEBUG) set state to LOADING_VIDEO state");
        }

        mCurrentState = PLAYER_STATE_LOADING_VIDEO;

        // Must run before startStreaming, which reads this file.
        prepareHlsFile(mPlaylistMedia);

        mVideoPlayer = new Player();
        mVideoPlayer.startStreaming(mVideoTextureView, mMediaController, mPlaylistMedia.get(0).utcTime, mLastStartTime);

        registerBus();
    }

    /**
     * Ends the current request: clears the timestamps, drops the media list and Player reference,
     * goes idle, then takes any queued request off the queue and replays it.
     */
    private void onFinishedAction() {

        mStopVideoTimestamp = 0;
        mTimeLastVideoLoadBegun = 0;
        mLastRequestPlayTime = 0;

        mPlaylistMedia = null;
        mVideoPlayer = null;

        mCurrentState = PLAYER_STATE_IDLE;

        if (DEBUG) {
            Log.i(TAG, "(VID_DEBUG) onFinishedAction, set state to Idle");
        }

        if (mNextTimeToPlay != -1) {
            if (DEBUG) {
                Log.i(TAG, "(VID_DEBUG) mNextTimeToPlay != -1, calling playVideoForCamera");
            }
            long timeToPlay = mNextTimeToPlay;
            mNextTimeToPlay = -1;

            playVideoForCamera(mNextCameraIdToPlay, timeToPlay, mVideoTextureView, mMediaController, mVideoUtilStreamListener);
        }
    }

    /**
     * Stops playback and drops any queued request, so nothing restarts when the stop completes.
     */
    public void stopVideo() {

        if (DEBUG) {
            Log.i(TAG, "(VID_DEBUG) stopVideo called");
        }

        mNextTimeToPlay = -1;

        stopVideoPlaying();
    }

    /**
     * Loading states become CANCEL_LOADING and are wound up by their callbacks. A playing player
     * is cancelled, with a 5-second timeout that returns to idle. Idle and stopping states change
     * nothing. Every path unregisters from the bus, and the queued request is kept.
     */
    private void stopVideoPlaying() {

        if (DEBUG) {
            Log.i(TAG, "(VID_DEBUG) stopVideoPlaying called");
        }

        if (mCurrentState == PLAYER_STATE_LOADING_VIDEO) {
            if (DEBUG) {
                Log.i(TAG, "(VID_DEBUG) currentState set to CANCEL_LOADING");
            }

            mCurrentState = PLAYER_STATE_CANCEL_LOADING_VIDEO;

        } else if (mCurrentState == PLAYER_STATE_LOADING_PLAYLIST) {
            if (DEBUG) {
                Log.i(TAG, "(VID_DEBUG) currentState set to CANCEL_LOADING");
            }
            mCurrentState = PLAYER_STATE_CANCEL_LOADING_VIDEO;

        } else if (mCurrentState == PLAYER_STATE_VIDEO_PLAYING) {

            if (mVideoPlayer != null) {

                if (DEBUG) {
                    Log.i(TAG, "(VID_DEBUG) stopStreaming,  mPlayer not null,  cancelling");
                }

                // Stamped so the delayed check below acts only for this stop, not an earlier or
                // later one.
                mStopVideoTimestamp = new Date().getTime();
                final long stopTime = mStopVideoTimestamp;
                mCurrentState = PLAYER_STATE_STOPPING_VIDEO;

                mVideoPlayer.cancel();

                int stopTimeOutMs = 5000;
                VueThreadUtil.executeOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Still stopping from this same stop means nothing else has moved the util
                        // on, so it is returned to idle here.
                        if (mCurrentState == PLAYER_STATE_STOPPING_VIDEO && stopTime == mStopVideoTimestamp) {
                            if (DEBUG) {
                                Log.i(TAG, "(VID_DEBUG) stopVideoPlaying timed out, calling onFinishedAction");
                            }
                            onFinishedAction();
                        }
                    }
                }, stopTimeOutMs);

            } else {
                if (DEBUG) {
                    Log.i(TAG, "(VID_DEBUG) stopVideoStreaming mPlaying is null");
                }
                Log.i(TAG, "stopStreaming,  mPlayer is null");

                onFinishedAction();
            }

        }

        unregisterBus();

    }

    public boolean canStreamAtTime(long streamTime) {

        if (mVideoPlayer != null && mVideoPlayer.isReadyToPlayAtTime(streamTime)) {
            return true;
        }

        return false;
    }

    /**
     * Builds an m3u8 text with one EXTINF entry for each item that is contiguous and has storage,
     * then writes it under mFileLock. Example: an item of 6,000 ms gives "#EXTINF:6.000000,"
     * followed by a line with its URL.
     */
    private boolean prepareHlsFile(ArrayList<VueMediaItem> mediaItems) {

        String m3u8OtherData = "";

        // We loop through the media items to get the url and duration from each item
        // and append each to the m3u8OtherData variable
        for (VueMediaItem eachMediaItem : mediaItems) {

            if (eachMediaItem.contiguous == 0) {
                continue;
            }

            if (eachMediaItem.storage == null) {
                continue;
            }

            // Locale.US below keeps a dot as the decimal separator whatever the device locale.
            double durationSec = (double) eachMediaItem.duration / 1000;
            String urlStr = eachMediaItem.storage.url;

            // **Do not add a comma after the url
            String extInfLineData = "#EXTINF:" + String.format(Locale.US, "%f", durationSec) + ",\n" + urlStr + "\n";

            m3u8OtherData += extInfLineData;

        }

        // ENDLIST marks the list as complete, so the player treats it as a fixed list.
        String m3u8Data = "#EXTM3U\n" +
                "#EXT-X-VERSION:3\n" +
                "#EXT-X-TARGETDURATION:10\n" +
                "#EXT-X-MEDIA-SEQUENCE:1\n" +
                m3u8OtherData +
                "#EXT-X-ENDLIST";

        Log.i(TAG, "m3u8 PlayList Created: " + m3u8Data);

        synchronized (mFileLock) {
            try {
                String filename = mContext.getFilesDir() + M3U8_FILE_NAME;
                // Overwrites any previous playlist file.
                FileOutputStream fout = new FileOutputStream(filename);
                try {
                    fout.write(m3u8Data.getBytes());
                    fout.flush();
                } finally {
                    fout.close();
                }
                return true;
            } catch (IOException ioex) {
                Log.e(TAG, "ioex " + ioex.getMessage());
                return false;
            }
        }
    }

    /**
     * Called for each bus tick while registered; reports the position in seconds only while a
     * non-cancelled player with a media controller exists. Example: a first item of 1,000 and a
     * position of 45,300 ms give 1,000 + 45 = 1,045.
     */
    @Subscribe
    public void onSystemTick(SystemTickEvent systemTickEvent) {

        if (mVideoPlayer != null && !mVideoPlayer.mCancelled && mVideoPlayer.mMediaController != null) {
            long positionSec = mVideoPlayer.mFirstMediaItemStartTime + mVideoPlayer.mExoPlayer.getCurrentPosition() / 1000;

            Log.i(TAG, "ExoPlayer currentPosition=" + positionSec);

            if (mVideoUtilStreamListener != null) {
                mVideoUtilStreamListener.onVideoTimeChanged(positionSec);
            }
        }

    }

}
