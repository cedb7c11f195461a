/*
 * Runs VueClient's event, media and video-segment queries against the server that CloudServerRule
 * provides, and checks the results. Each test signs in first in setUp. The value now, taken after
 * sign-in, anchors the query windows, which are given as a start in epoch seconds and a length in
 * seconds. The events helper flattens one page of events into "cameraId subType" strings, so a
 * whole page is compared in one assertion.
 */
package com.cydenia.vuesdk;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.BitmapFactory;

import com.cydenia.vuesdk.model.response.GetEventsResponse;
import com.cydenia.vuesdk.model.response.GetMediaResponse;
import com.cydenia.vuesdk.model.response.GetVideoSegmentsResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.util.stream.Collectors;

/** Events, media and video segments through VueClient against the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VueClientEventsTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private VueClient client;
    private long now;

    @Before
    public void setUp() {
        client = cloud.client();
        ok(cb -> client.signIn(USER, PASSWORD, cb));
        now = Instant.now().getEpochSecond();
    }

    private String events(String cameraId, long startTime, long seconds, int maxCount, int pageOffset) {
        GetEventsResponse response = ok(cb -> client.getEvents(cameraId, startTime, seconds, maxCount, pageOffset, cb));
        // The server's order is kept, so these assertions also check that events come newest
        // first; an empty page gives an empty string.
        return response.data.events.stream().map(e -> e.cameraId + " " + e.subType).collect(Collectors.joining(", "));
    }

    @Test
    public void eventsNewestFirstByCameraWindowAndPage() {
        assertEquals("CAM0001 motion, CAM0001 person", events("CAM0001", 0, 0, 2, 0));
        assertEquals("CAM0001 noise", events("CAM0001", 0, 0, 2, 1));
        // An empty camera id brings back events of more than one camera, and maxCount 0 does not
        // shrink the page to nothing.
        assertEquals("CAM0001 motion, CAM0004 motion_pir", events("", now - 1000, 1000, 0, 0));
    }

    @Test
    public void mediaWithStorageUrlsAndVideoSegments() throws Exception {
        GetMediaResponse thumbnails = ok(cb -> client.getMedia("CAM0001", "thumbnail", now - 400, 400, 0, 0, cb));
        assertEquals(3, thumbnails.data.media.size());
        // The storage URL must be fetchable and hold an image that BitmapFactory can decode, since
        // decodeStream returns null for data it cannot read.
        try (InputStream in = new URL(thumbnails.data.media.get(0).storage.url).openStream()) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
        GetMediaResponse videos = ok(cb -> client.getMedia("CAM0001", "video", now - 400, 400, 0, 0, cb));
        assertEquals(6, videos.data.media.size());
        assertEquals(10000, videos.data.media.get(0).duration);

        GetVideoSegmentsResponse segments = ok(cb -> client.getVideoSegments("CAM0001", now - 400, 300, cb));
        assertEquals(1, segments.data.videoSegments.size());
        assertEquals(60, segments.data.videoSegments.get(0).endTime - segments.data.videoSegments.get(0).startTime);
    }
}
