package com.cydenia.vue.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

/**
 * Does a timed continuous slide action over a distance
 */
public class EventSliderSlideAction {

    /**
     * Debug value
     */
    private static final boolean DEBUG = true;

    /**
     * Log tag
     */
    private static final String TAG = EventSliderSlideAction.class.getSimpleName();

    /**
     * Listener for slide updates
     */
    public static interface OnSlideAction {
        void onPostSlideAction(double newPosition, boolean finished);
    }

    /**
     * On slide action
     */
    OnSlideAction mOnSlideActionListener;

    /**
     * The active slide action
     */
    SlideAction mSlideAction;

    /**
     * Constructor for the slide action
     * @param startPercent The start position percent of the slide action
     * @param endPercent The end position percent of the slide action
     * @param onSlideActionListener The listener for slider updates
     */
    public EventSliderSlideAction(double startPercent, double endPercent, OnSlideAction onSlideActionListener) {
        // Set the listener
        mOnSlideActionListener = onSlideActionListener;

        // Create the new slide action
        mSlideAction = new SlideAction(new Date().getTime(), startPercent, endPercent);

        // Start looping
        mSlideAction.startLooping();
    }

    /**
     * Sets a new slide action listener
     * @param onSlideActionListener The listener for slider updates
     */
    public void setOnSlideActionListener(OnSlideAction onSlideActionListener) {
        mOnSlideActionListener = onSlideActionListener;
    }

    /**
     * Cancels the active slide action
     */
    public void cancel() {
        // Cancel the slide action if it exists
        if(mSlideAction != null) {
            mSlideAction.cancel();
            mSlideAction = null;
        }
    }

    private void postSlideUpdate(double newPosition, boolean finished) {
        // If finished cancel
        if(mSlideAction != null && finished) {
            mSlideAction.cancel();
            mSlideAction = null;
        }

        // Update the listener with the current position
        if(mOnSlideActionListener != null) {
            mOnSlideActionListener.onPostSlideAction(newPosition, finished);
        }
    }

    class SlideAction {

        /**
         * Time delay between loops
         */
        private final int LOOP_TIME = 10;

        /**
         * Handler
         */
        private Handler mHandler;

        /**
         * The time the action began
         */
        private long mStartTime;

        /**
         * The last time a process occurred
         */
        private long mLastTime;

        /**
         * The starting position percentage
         */
        private double mStartPosition;

        /**
         * The current position of the slide action
         */
        private double mCurrentPosition;

        /**
         * The destination the action should go to
         */
        private double mDestinationPosition;

        /**
         * If the action is finished
         */
        private boolean mFinished;

        /**
         * If the action has been manually canceled
         */
        private boolean mCanceled;

        /**
         * The looping runnable
         */
        Runnable mLoopRunnable = new Runnable() {
            @Override
            public void run() {
                // Check if we are canceled
                if(!mCanceled) {

                    // Run the action
                    loopAction();

                    // Post a new loop
                    postLoop(this);
                }
            }
        };

        /**
         * Constructor for slide action
         * @param startTime The time in millis when the action started
         * @param startPercent The percentage position of the start time
         * @param endPercent The end percentage position of the slide action
         */
        public SlideAction(long startTime, double startPercent, double endPercent) {
            mStartTime = startTime;
            mLastTime = mStartTime;
            mStartPosition = startPercent;
            mCurrentPosition = startPercent;
            mDestinationPosition = endPercent;
            mFinished = false;
            mCanceled = false;

            // Initialize the handler with the main looper
            mHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * Starts the looping action
         */
        public void startLooping() {
            postLoop(mLoopRunnable);
        }

        /**
         * Cancels the slide action swipe from finishing
         */
        public void cancel() {
            mCanceled = true;
        }

        private void postLoop(Runnable runnable) {
            mHandler.postDelayed(runnable, LOOP_TIME);
        }

        /**
         * Loops the action
         */
        private void loopAction() {

            // Get difference distance
            double difDistance = mDestinationPosition - mCurrentPosition;

            // Determine the time offset since the previous loop
            long curTime = new Date().getTime();
            long timeDif = (curTime - mLastTime);
            mLastTime = curTime;
            // Elapsed ms over 100; e.g. 10 ms gives 0.1, so each step moves 5% of the remaining
            // distance (half of 0.1).
            double percent = ((double) timeDif) / 100f;

            // Determine move distances
            double moveDist = (difDistance / 2) * percent;

            // Set values to a min of 1 or -1
            if(moveDist < 1 && moveDist > 0) {
                moveDist = 1;
            } else if (moveDist > -1 && moveDist <= 0) {
                moveDist = -1;
            }

            // Move the position
            mCurrentPosition += moveDist;

            // Check if we reached the destination
            if(moveDist < 0 && mCurrentPosition <= mDestinationPosition) {
                mCurrentPosition = mDestinationPosition;
                mFinished = true;
            } else if(moveDist > 0 && mCurrentPosition >= mDestinationPosition) {
                mCurrentPosition = mDestinationPosition;
                mFinished = true;
            }

            // Update the listener
            postSlideUpdate(mCurrentPosition, mFinished);
        }
    }
}
