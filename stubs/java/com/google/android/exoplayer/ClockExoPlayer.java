// Stand-in for ExoPlayer r1 (a renderer: plain stand-in): a player whose position follows the clock over the duration of its sources.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners are called on the looper of the thread that made the player, or else on the main looper. */
final class ClockExoPlayer implements ExoPlayer {

    private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mDurationMs = UNKNOWN_TIME;
    private long mPositionMs;
    // clock time from which the position runs on, while playing; -1 otherwise
    private long mPlayingSinceMs = -1;

    private final Runnable mReady = new Runnable() {
        @Override
        public void run() {
            update(STATE_READY, mPlayWhenReady);
        }
    };

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            mPlayingSinceMs = -1;
            mPositionMs = mDurationMs;
            update(STATE_ENDED, mPlayWhenReady);
        }
    };

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        mDurationMs = UNKNOWN_TIME;
        // A renderer of unknown length is skipped, so a 90 s HLS source beside an unknown-length
        // one gives 90000 ms; in the library any unknown track length makes the whole duration
        // unknown.
        for (TrackRenderer renderer : renderers) {
            long durationUs = renderer.getDurationUs();
            if (durationUs != UNKNOWN_TIME) {
                mDurationMs = Math.max(mDurationMs, durationUs / 1000);
            }
        }
        // This stub goes from IDLE straight to BUFFERING, while the library's prepare first
        // reports its PREPARING state.
        buffer();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != mPlayWhenReady) {
            update(mState, playWhenReady);
            for (Listener listener : mListeners) {
                listener.onPlayWhenReadyCommitted();
            }
        }
    }

    @Override
    public void seekTo(long positionMs) {
        mPlayingSinceMs = -1;
        mPositionMs = Math.max(0, mDurationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, mDurationMs));
        if (mState != STATE_IDLE) {
            buffer();
        }
    }

    @Override
    public void stop() {
        mHandler.removeCallbacks(mReady);
        update(STATE_IDLE, mPlayWhenReady);
    }

    @Override
    public void release() {
        mHandler.removeCallbacks(mReady);
        mHandler.removeCallbacks(mEnd);
        mListeners.clear();
        mPlayingSinceMs = -1;
        mState = STATE_IDLE;
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            // The target handles the message at once on the calling thread, while the library
            // delivers it later on its playback thread.
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            for (Listener listener : mListeners) {
                listener.onPlayerError(e);
            }
        }
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        long positionMs = mPositionMs;
        if (mPlayingSinceMs >= 0) {
            positionMs += SystemClock.elapsedRealtime() - mPlayingSinceMs;
        }
        return mDurationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, mDurationMs);
    }

    /** Reports BUFFERING now and READY once the looper gets to it. */
    private void buffer() {
        mHandler.removeCallbacks(mReady);
        update(STATE_BUFFERING, mPlayWhenReady);
        mHandler.post(mReady);
    }

    private void update(int state, boolean playWhenReady) {
        mPositionMs = getCurrentPosition();
        mPlayingSinceMs = -1;
        mHandler.removeCallbacks(mEnd);
        boolean changed = state != mState || playWhenReady != mPlayWhenReady;
        mState = state;
        mPlayWhenReady = playWhenReady;
        if (playWhenReady && state == STATE_READY) {
            mPlayingSinceMs = SystemClock.elapsedRealtime();
            if (mDurationMs != UNKNOWN_TIME) {
                mHandler.postDelayed(mEnd, mDurationMs - mPositionMs);
            }
        }
        if (changed) {
            for (Listener listener : mListeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }
}
