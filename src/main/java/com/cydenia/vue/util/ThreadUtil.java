package com.cydenia.vue.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Static helpers that run work on the main thread or on a new thread. All main-thread calls share
 * one Handler, so a posted runnable can be removed again.
 */
public class ThreadUtil {

    /**
     * Bound to the main looper whatever thread loads the class, so every helper here can be called
     * from any thread.
     */
    private static final Handler sMainThreadHandler = new Handler(Looper.getMainLooper());

    public static void executeOnMainThread(Runnable runnable) {
        // Always posts, even on the main thread, so the runnable never runs inside this call.
        sMainThreadHandler.post(runnable);
    }

    public static void executeOnMainThreadDelayed(Runnable runnable, long delayInMillis) {
        sMainThreadHandler.postDelayed(runnable, delayInMillis);
    }

    /**
     * Removes only runnables posted through this class's handler, and only the same instance that
     * was posted.
     */
    public static void removeDelayedRunnableFromMainThread(Runnable runnable) {
        sMainThreadHandler.removeCallbacks(runnable);
    }

    /**
     * Each call starts a new thread; none is pooled or reused.
     */
    public static void executeOnNewThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static void executeOnNewThreadDelayed(final Runnable runnable, long delayInMillis) {
        // The delay is kept by the main thread, which then starts the new thread.
        executeOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                executeOnNewThread(runnable);
            }
        }, delayInMillis);
    }

    /**
     * Calls onLoopAction on the main thread at once and then every repeatTimeMillis, with the loop
     * count 0, 1, 2, ... until cancel is called.
     */
    public static abstract class Repeater {
        private final int mRepeatTimeMillis;
        private int mLoopCount;
        private boolean mCancelled;

        /**
         * Reposts itself after each action, so runs never overlap and the gap counts from the end
         * of onLoopAction: 1000 ms with a 50 ms action gives about 1050 ms between starts.
         */
        private final Runnable mLoopRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag also stops a loop cancelled inside onLoopAction, because the repost
                // below still happens once. The flag is never cleared, so execute after cancel
                // runs nothing.
                if (!mCancelled) {
                    onLoopAction(mLoopCount++);
                    executeOnMainThreadDelayed(this, mRepeatTimeMillis);
                }
            }
        };

        public Repeater(int repeatTimeMillis) {
            mRepeatTimeMillis = repeatTimeMillis;
        }

        protected abstract void onLoopAction(int loopCount);

        public void execute() {
            executeOnMainThread(mLoopRunnable);
        }

        public void cancel() {
            mCancelled = true;
            removeDelayedRunnableFromMainThread(mLoopRunnable);
        }

        public boolean isCancelled() {
            return mCancelled;
        }
    }
}
