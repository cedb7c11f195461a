/*
 * Runs work on the Android main thread, either immediately or after a delay, and queues work on
 * one shared background thread. Queued runnables go into a TaskExecutorThread, which checks its
 * queue every 20 ms and runs tasks in insertion order; the first add starts it. cleanUp stops the
 * current thread and swaps in a fresh, unstarted one that the next add starts. initialize must run
 * before sharedInstance, which throws otherwise.
 */
package com.cydenia.vuesdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class P2PThreadUtil {
    static final String TAG = P2PThreadUtil.class.getSimpleName();
    private static P2PThreadUtil sP2PThreadUtil;
    private Context mContext;
    TaskExecutorThread mTaskExecutorThread;

    public static void initialize(Context context) {
        // Every call builds a new shared instance with a new executor thread object.
        sP2PThreadUtil = new P2PThreadUtil(context);
    }

    private P2PThreadUtil(Context context) {
        mContext = context;
        mTaskExecutorThread = new TaskExecutorThread();
    }

    public static P2PThreadUtil sharedInstance() {
        if (sP2PThreadUtil == null) {
            throw new RuntimeException("P2PThreadUtil must be initialized in the apps Application file.");
        }
        return sP2PThreadUtil;
    }

    public void runOnMainThread(Runnable runnable) {
        // Run directly if already on the Main Thread, otherwise post to Main
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            // From a background thread the runnable is queued behind pending main-thread messages,
            // so it may run after this method returns.
            handler.post(runnable);
        }
    }

    public void executeOnMainThreadDelayed(Runnable runnable, long delayInMillis) {
        // Always posts, even on the main thread, so a delay of 0 still waits until the current
        // main-thread message finishes.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delayInMillis);
    }

    public synchronized void cleanUp() {
        // Clears the flag; the loop exits after its current pass and 20 ms sleep. A Thread
        // cannot be started twice, so a later addRunnable goes to a new executor thread.
        mTaskExecutorThread.stopRunning();
        mTaskExecutorThread = new TaskExecutorThread();
    }

    public synchronized void addRunnableToSharedBackgroundThread(Runnable runnableToAdd) {
        mTaskExecutorThread.addRunnable(runnableToAdd);
        // The thread starts on the first add; the check inside this synchronized method keeps
        // start from being called twice on one thread object, which Thread does not allow.
        if (!mTaskExecutorThread.isRunning()) {
            mTaskExecutorThread.startRunning();
        }
    }

    class TaskExecutorThread extends Thread {

        private final Object mTaskExecutorLock = new Object();
        /**
         * The queue is unbounded; all access still goes through mTaskExecutorLock.
         */
        Queue<Runnable> mTaskList;

        /**
         * Set before start and cleared by stopRunning from the caller's thread, then read by the
         * loop.
         */
        boolean mRunning;

        public TaskExecutorThread() {
            mTaskList = new LinkedBlockingQueue<>();
        }

        @Override
        public void run() {
            while (mRunning) {
                boolean isQueueEmpty;
                synchronized (mTaskExecutorLock) {
                    isQueueEmpty = mTaskList.isEmpty();
                }
                // Drains every queued task before sleeping, including tasks added while earlier
                // ones run, since emptiness is rechecked after each poll.
                while (!isQueueEmpty) {
                    Runnable eachRunnable;
                    synchronized (mTaskExecutorLock) {
                        eachRunnable = mTaskList.poll();
                        isQueueEmpty = mTaskList.isEmpty();
                    }
                    // Runs outside the lock, so a slow task does not block addRunnable; an
                    // exception here ends only that task.
                    try {
                        eachRunnable.run();
                    } catch (RuntimeException ex) {
                        Log.e(TAG, "Task failed: " + ex);
                    }
                }
                // This is the polling interval, so a task added to an idle queue waits up to about
                // 20 ms before it runs.
                try {
                    // Sleep for 20ms
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged, and the loop keeps going while mRunning is
                    // true.
                    Log.e(TAG, "InterruptedException: " + ex.getMessage());
                }
            }
        }

        public void addRunnable(Runnable runnable) {
            synchronized (mTaskExecutorLock) {
                mTaskList.add(runnable);
            }
        }

        public void startRunning() {
            mRunning = true;
            start();
        }

        public void stopRunning() {
            mRunning = false;
        }

        public boolean isRunning() {
            return mRunning;
        }
    }
}
