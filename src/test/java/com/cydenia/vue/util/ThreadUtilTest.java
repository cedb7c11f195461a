/*
 * Checks ThreadUtil's main-thread helpers against Robolectric's paused main looper, where posted
 * work runs only when the test idles it. It covers the immediate post, a delayed post that is
 * removed, and the Repeater's loop counter and cancellation.
 */
package com.cydenia.vue.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilTest {

    @Test
    public void mainThreadWorkIsPostedAndARemovedRunnableNeverRuns() {
        List<String> ran = new ArrayList<>();
        Runnable removed = () -> ran.add("removed");
        ThreadUtil.executeOnMainThreadDelayed(removed, 2000);
        ThreadUtil.executeOnMainThread(() -> ran.add("posted"));
        // Even the immediate post has not run, because the looper has not been idled.
        assertTrue(ran.isEmpty());

        ThreadUtil.removeDelayedRunnableFromMainThread(removed);
        // 3 s passes the 2 s delay, so the removed runnable would have run if it were still
        // queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("posted"), ran);
    }

    @Test
    public void repeaterCountsFromZeroUntilCancelled() {
        List<Integer> loops = new ArrayList<>();
        ThreadUtil.Repeater repeater = new ThreadUtil.Repeater(100) {
            @Override
            protected void onLoopAction(int loopCount) {
                loops.add(loopCount);
            }
        };
        repeater.execute();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        // Within 250 ms, loops run at 0, 100 and 200 ms, so the first loop does not wait a period.
        assertEquals(Arrays.asList(0, 1, 2), loops);

        repeater.cancel();
        // A second cancel must not throw.
        repeater.cancel();
        assertTrue(repeater.isCancelled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A further second adds no loop, so cancel stops the next scheduled run.
        assertEquals(3, loops.size());
    }
}
