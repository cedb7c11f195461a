/*
 * Checks that P2PClient.sortMediaAvailItemsIntoVideoSegments merges media items that abut into one
 * segment and starts a new segment after a gap.
 */
package com.cydenia.vuesdk.internal;

import static org.junit.Assert.assertEquals;

import com.cydenia.vuesdk.model.VueMediaVideoAvailItem;
import com.cydenia.vuesdk.model.VueVideoSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class P2PClientTest {

    @Test
    public void contiguousMediaJoinsAndAGapStartsTheNextSegment() {
        // newest first, as VueClient.getVideoSegments sorts them; 10 s each, 180 s gap before the last
        ArrayList<VueMediaVideoAvailItem> items = new ArrayList<>();
        for (long utcTime : new long[] {1200, 1190, 1000}) {
            VueMediaVideoAvailItem item = new VueMediaVideoAvailItem();
            item.utcTime = utcTime;
            item.duration = 10000;
            item.contiguous = 1;
            items.add(item);
        }

        // 1190 plus 10 s is 1200, where the 1200 item begins, so those two items form 1190 to
        // 1210. The 1000 item ends at 1010, short of 1190, so it becomes a segment of its own, and
        // the result stays newest first.
        ArrayList<VueVideoSegment> segments = P2PClient.sortMediaAvailItemsIntoVideoSegments(items, 900, 1300);

        assertEquals(2, segments.size());
        assertEquals(1190, segments.get(0).startTime);
        assertEquals(1210, segments.get(0).endTime);
        assertEquals(1000, segments.get(1).startTime);
        assertEquals(1010, segments.get(1).endTime);
    }
}
