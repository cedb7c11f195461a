/*
 * Periodically purges expired entries from the JmDNS record cache on a shared Timer. start
 * schedules this task only while the owning JmDNS instance is neither canceling nor canceled, and
 * each run repeats that check before calling cleanCache, logging to both Android Log and SLF4J.
 */
package com.cydenia.vue.jmdns.impl.tasks;

import android.util.Log;

import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.constants.DNSConstants;
import javax.jmdns.impl.tasks.DNSTask;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class RecordReaper is in charge of reaping expired records in the record cache.
 */
public class RecordReaper extends DNSTask {
    private static final String TAG = RecordReaper.class.getSimpleName();
    static Logger logger = LoggerFactory.getLogger(RecordReaper.class.getName());

    public RecordReaper(final JmDNSImpl jmDNSImpl) {
        super(jmDNSImpl);

        Log.i(TAG, "RecordReaper constructor called");
    }

    @Override
    public String getName() {
        Log.i(TAG, "getName,  RecordReaper(" + (getDns() != null ? getDns().getName() : "") + ")");

        // With no DNS instance the name falls back to "RecordReaper()", so getName never throws.
        return "RecordReaper(" + (getDns() != null ? getDns().getName() : "") + ")";
    }

    @Override
    public void start(final Timer timer) {
        // Once the instance has begun shutting down, the task is never put on the timer at all.
        if (!getDns().isCanceling() && !getDns().isCanceled()) {
            // Both the initial delay and the period are the reaper interval, so the first cleanup
            // happens one full interval after start.
            timer.schedule(this, DNSConstants.RECORD_REAPER_INTERVAL, DNSConstants.RECORD_REAPER_INTERVAL);
        } else {
            Log.i(TAG, "start:  isCanceling or isCancelled");
        }
    }

    @Override
    public void run() {
        Log.i(TAG, "run called");
        // Checked again on each tick because shutdown may begin after scheduling; the task keeps
        // firing but skips cleanup.
        if (!getDns().isCanceling() && !getDns().isCanceled()) {
            if (logger.isTraceEnabled()) {
                logger.trace(getName() + ".run() JmDNS reaping cache");
            }

            Log.i(TAG, getName() + ".run() JmDNS reaping cache");

            // Remove expired answers from the cache
            // -------------------------------------
            // This task runs every 10 seconds and just removes old answers.
            getDns().cleanCache();
        } else {
            Log.i(TAG, "run:  isCancelling or isCancelled");
        }
    }

}
