/*
 * Keeps cancellable main-thread timeouts, each keyed by an id string. addTimeout stores a
 * VueCancellableRunnable under the id and posts it with a delay. When it runs, runIfNotCancelled
 * calls timeout() and removes its entry, while cancelTimeout cancels the runnable and removes the
 * entry first. The shared instance is created on first use.
 */
package com.cydenia.vuesdk.util;

import com.cydenia.vuesdk.model.VueCancellableRunnable;
import com.cydenia.vuesdk.model.VueTimeoutable;

import java.util.HashMap;

public class VueTimeoutUtil {
    private static VueTimeoutUtil sVueTimeoutUtil;
    private final Object mTimeoutRunnablesLock = new Object();
    private HashMap<String, VueCancellableRunnable> mTimeoutRunnables;

    private VueTimeoutUtil() {
        mTimeoutRunnables = new HashMap<>();
    }

    public static VueTimeoutUtil sharedInstance() {
        if (sVueTimeoutUtil == null) {
            sVueTimeoutUtil = new VueTimeoutUtil();
        }
        return sVueTimeoutUtil;
    }

    public void addTimeout(final String timeoutId, final VueTimeoutable timeoutable, long timeoutAfterInMillis) {
        VueCancellableRunnable timeoutRunnable = new VueCancellableRunnable() {
            @Override
            public void runIfNotCancelled() {
                timeoutable.timeout();
                // Remove the runnable from the HashMap
                synchronized (mTimeoutRunnablesLock) {
                    mTimeoutRunnables.remove(timeoutId);
                }
            }
        };

        // Save the runnable so we can cancel it later
        synchronized (mTimeoutRunnablesLock) {
            // Reusing an id replaces the map entry, but the earlier runnable stays posted, so
            // cancelTimeout then reaches only the newest one.
            mTimeoutRunnables.put(timeoutId, timeoutRunnable);
        }
        // Add the Runnable to fire after the timeout period
        VueThreadUtil.executeOnMainThreadDelayed(timeoutRunnable, timeoutAfterInMillis);
    }

    public void cancelTimeout(String timeoutID) {
        // Cancel the timeout Runnable if it exists
        VueCancellableRunnable timeoutRunnable = mTimeoutRunnables.get(timeoutID);
        // An unknown or already-fired id finds no entry, and nothing happens.
        if (timeoutRunnable != null) {
            timeoutRunnable.cancel();
            synchronized (mTimeoutRunnablesLock) {
                mTimeoutRunnables.remove(timeoutID);
            }
        }
    }
}
