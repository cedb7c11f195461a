/*
 * Posts periodic tick events on the BusNotificationUtils bus: a SystemTickEvent every second while
 * normal ticking is on, and a SystemFastTickEvent every 10 ms while fast ticking is on. Each
 * source is a TimerTickGenerator that posts its event and then reschedules itself through
 * ThreadUtil until its running flag is cleared. Normal ticking is reference-counted across
 * startTicking and stopTicking, while fast ticking is a plain on/off switch. initialise must
 * follow BusNotificationUtils initialisation and come before sharedInstance.
 */
package com.cydenia.vue.util;

import android.content.Context;
import android.util.Log;

import com.cydenia.vue.busnotifications.SystemFastTickEvent;
import com.cydenia.vue.busnotifications.SystemTickEvent;

/**
 * This is a singleton class that will send a SystemTickEvent to the BusNotificationUtil event bus
 * every second while the main system timer is turned on.
 * In case the listener wants finer ticking, it is also possible to turn on another fast ticking timer.
 */
public class SystemTimerUtil {
    private static final String TAG = SystemTimerUtil.class.getSimpleName();

    private static SystemTimerUtil sSystemTimerUtils;

    private static int TIMER_TICK_INTERVAL_MILLISECONDS = 1000;
    /**
     * Also compared against in run to choose the event, so a generator with this interval posts
     * fast ticks.
     */
    private static int TIMER_FAST_TICK_INTERVAL_MILLISECONDS = 10;

    private Context mContext;
    private TimerTickGenerator mTimerTickGenerator;
    private TimerTickGenerator mFastTimerTickGenerator;
    /**
     * Number of startTicking calls not yet matched by stopTicking.
     */
    private int mTickerReferenceCount;

    public static void initialise(Context context) {
        // Make sure dependency is initialised.
        if (!BusNotificationUtils.isInitialised()) {
            throw new RuntimeException("BusNotificationUtils must be initialised before SystemTimerUtils can be");
        }

        sSystemTimerUtils = new SystemTimerUtil(context);
    }

    public static SystemTimerUtil sharedInstance() {
        if (sSystemTimerUtils == null) {
            throw new RuntimeException("SystemTimerUtils must be initialized in the Application class");
        }
        return sSystemTimerUtils;
    }

    private SystemTimerUtil(Context context) {
        mContext = context;
    }

    public void startTicking() {
        Log.i(TAG, "startTicking");

        if (mTimerTickGenerator != null) {
            // Stopping the previous generator keeps two loops from posting ticks at once; each
            // call restarts the one-second cycle.
            mTimerTickGenerator.stop();
        }

        mTickerReferenceCount++;

        mTimerTickGenerator = new TimerTickGenerator(TIMER_TICK_INTERVAL_MILLISECONDS);
        mTimerTickGenerator.start();
    }

    public void stopTicking() {
        Log.i(TAG, "stopTicking");
        // Only turn off ticking once every caller of startTicking has stopped.
        mTickerReferenceCount--;
        // Clamped so extra stopTicking calls cannot push the count below zero.
        if (mTickerReferenceCount < 0) {
            mTickerReferenceCount = 0;
        }
        // Example: start, start, stop leaves the count at 1 and ticks continue; the second stop
        // reaches 0 and ends them.
        if (mTickerReferenceCount == 0) {
            if (mTimerTickGenerator != null) {
                mTimerTickGenerator.stop();
                mTimerTickGenerator = null;
            }
        }

    }

    public boolean isFastTimerEnabled() {
        return (mFastTimerTickGenerator != null);
    }


    public void startFastTicking() {
        Log.i(TAG, "startFastTicking");

        if (mFastTimerTickGenerator != null) {
            mFastTimerTickGenerator.stop();
        }

        mFastTimerTickGenerator = new TimerTickGenerator(TIMER_FAST_TICK_INTERVAL_MILLISECONDS);
        mFastTimerTickGenerator.start();
    }

    public void stopFastTicking() {
        Log.i(TAG, "stopFastTicking");

        // Not counted: a single call ends fast ticking however many times it was started.
        if (mFastTimerTickGenerator != null) {
            mFastTimerTickGenerator.stop();
            mFastTimerTickGenerator = null;
        }
    }

    private class TimerTickGenerator implements Runnable {
        private long mTimeMillis;
        private boolean mRunning;


        public TimerTickGenerator(long timeMillis) {
            this.mTimeMillis = timeMillis;
            this.mRunning = false;
        }

        @Override
        public void run() {
            // stop only clears this flag; an already scheduled run still fires, but it posts
            // nothing and does not reschedule, which ends the loop.
            if (mRunning) {
                if (mTimeMillis == TIMER_FAST_TICK_INTERVAL_MILLISECONDS) {
                    BusNotificationUtils.sharedInstance().postEvent(new SystemFastTickEvent());
                } else {
                    Log.i(TAG, "Post system Tick Event");
                    BusNotificationUtils.sharedInstance().postEvent(new SystemTickEvent());
                }
                postLoop();
            }
        }

        private void postLoop() {
            ThreadUtil.executeOnMainThreadDelayed(this, mTimeMillis);
        }

        /**
         * The first event is posted one interval after start, not immediately.
         */
        public void start() {
            this.mRunning = true;
            postLoop();
        }

        public void stop() {
            this.mRunning = false;
        }

        public boolean isRunning() {
            return mRunning;
        }

    }
}
