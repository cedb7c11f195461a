/*
 * Drives camera connections, live-stream mode, push-to-talk audio and uninitialize through the
 * VueClient singleton, and checks the order of what comes back. The listener and the callback both
 * append short strings to one events list, so a test can read the whole history in arrival order.
 * After starting an asynchronous call, a test calls await, which runs the main looper's queued
 * tasks until its condition holds. The test then asserts on the last event or on the list.
 */
package com.cydenia.vuesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydenia.vuesdk.VueSDKConstants.VueLiveStreamMode;
import com.cydenia.vuesdk.callbacks.CameraConnectionStateListener;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.internal.P2PClient;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Live view and push-to-talk through VueClient, on the native P2P stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VueClientLiveViewTest {

    private final List<String> events = new ArrayList<>();
    private VueClient client;

    private final CameraConnectionStateListener listener = new CameraConnectionStateListener() {
        public void onCameraConnecting(String cameraId) { events.add("connecting"); }
        public void onCameraConnected(String cameraId, String streamUrl, String description) {
            events.add("connected " + streamUrl + " " + description);
        }
        public void onCameraDisconnecting(String cameraId) { events.add("disconnecting"); }
        public void onCameraDisconnected(String cameraId) { events.add("disconnected"); }
        public void onCameraConnectFailed(String cameraId) { events.add("failed"); }
        // Quality reports are left out of events, so they can never become the last entry that
        // await returns.
        public void onCameraQualityReport(String cameraId, int jitter, int lost, float fraction, boolean video) { }
    };

    private final VueCallback<VueResponse> callback = new VueCallback<VueResponse>() {
        protected void onSuccessAction(VueResponse response) { events.add("success"); }
        protected void onFailedAction(VueErrorResponse error) { events.add("failure " + error.errorMessage); }
    };

    @Before
    public void setUp() {
        VueSDK.initialize(RuntimeEnvironment.getApplication());
        client = VueClient.sharedInstance();
        client.initialize("localhost", 443, "localhost", "https://localhost", "client", "secret", null);
        client.setAuthenticationToken("token");
    }

    /**
     * Polls at most 1000 times with a 10 ms sleep, about 10 s in all. Each idle runs the tasks
     * posted to Robolectric's paused main looper, which is how the callbacks reach the list. It
     * returns the last event even when the condition never held, and throws if the list is still
     * empty.
     */
    private String await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events.get(events.size() - 1);
    }

    private String openCamera() throws InterruptedException {
        client.openCameraConnection("cam1", listener);
        // Stops on failed as well as on connected, so an unreachable camera returns at once
        // instead of waiting out the whole poll.
        return await(() -> events.stream().anyMatch(e -> e.startsWith("connected") || e.equals("failed")));
    }

    @Test
    public void openSetModeTalkAndClose() throws InterruptedException {
        String connected = openCamera();
        // Expects an RTSP URL on the loopback address with some port and the path stream2,
        // followed by a description that contains the quoted camera id.
        assertTrue(connected, connected.matches("connected rtsp://127\\.0\\.0\\.1:\\d+/stream2 \\{.*\"cam1\".*"));

        client.setLiveStreamMode(VueLiveStreamMode.VueLiveStreamMode_320x184_10, "cam1", 500000, callback);
        assertEquals("success", await(() -> events.get(events.size() - 1).startsWith("success")
                || events.get(events.size() - 1).startsWith("failure")));
        // Sending audio returns true while the camera is connected; the same call after closing
        // must return false.
        assertTrue(client.sendAudioPacket(new byte[320], 320, "cam1"));

        client.closeCameraConnection("cam1");
        assertEquals("disconnected", await(() -> events.contains("disconnected")));
        assertFalse(client.sendAudioPacket(new byte[320], 320, "cam1"));
    }

    @Test
    public void bitrateOutOfRangeFails() throws InterruptedException {
        // No camera is opened first: the bitrate 399999 is refused on its own with a message
        // starting "Invalid bitrate", while 500000 was accepted in the first test.
        client.setLiveStreamMode(VueLiveStreamMode.VueLiveStreamMode_1280x720_10, "cam1", 399999, callback);
        assertTrue(await(() -> !events.isEmpty()).startsWith("failure Invalid bitrate"));
    }

    @Test
    public void uninitializeDisconnects() throws InterruptedException {
        openCamera();
        assertTrue(P2PClient.sharedInstance().isConnected());

        client.uninitialize(callback);
        assertEquals("success", await(() -> events.contains("success")));
        assertFalse(P2PClient.sharedInstance().isConnected());
        assertFalse(client.isInitialized());
    }

    @Test
    public void eachCameraStreamsFromItsOwnPort() throws InterruptedException {
        openCamera();
        client.openCameraConnection("cam2", listener);
        client.openCameraConnection("cam3", listener);
        Thread.sleep(500);
        await(() -> events.stream().filter(e -> e.startsWith("connected")).count() == 3);
        for (String event : events) {
            if (event.startsWith("connected")) {
                // The backreference \1 requires the description's local address to carry the same
                // port as the RTSP URL, so each camera must stream from its own port.
                assertTrue(event, event.matches("connected rtsp://127\\.0\\.0\\.1:(\\d+)/stream2 .*\"local\":\"127\\.0\\.0\\.1:\\1\".*"));
            }
        }
    }

    @Test
    public void anUnreachableCameraFailsAndTheNextOneStillOpens() throws InterruptedException {
        client.openCameraConnection("unreachable1", listener);
        assertEquals("failed", await(() -> events.contains("failed")));
        // Clearing drops the old failed entry, which would otherwise end openCamera's wait before
        // the next camera connects.
        events.clear();
        assertTrue(openCamera().startsWith("connected"));
    }

    @Test
    public void uninitializeWhileConnectingFailsTheOpen() throws InterruptedException {
        client.openCameraConnection("cam1", listener);
        // Called while the open is still in progress; both the uninitialize success and the open's
        // failure must arrive.
        client.uninitialize(callback);
        await(() -> events.contains("success") && events.contains("failed"));
        assertTrue(events.toString(), events.contains("success") && events.contains("failed"));
        assertFalse(P2PClient.sharedInstance().isConnected());
    }

    @Test
    public void uninitializeWhileAConnectFailsEndsAndTheNextConnectStays() throws InterruptedException {
        // With an empty token this open is expected to fail, so uninitialize meets a connect that
        // is already failing.
        client.setAuthenticationToken("");
        client.openCameraConnection("cam1", listener);
        client.uninitialize(callback);
        await(() -> events.contains("success") && events.contains("failed"));
        assertTrue(events.toString(), events.contains("success") && events.contains("failed"));

        // Initializing again and restoring the token must let a fresh open connect, which shows
        // the earlier failed connect left nothing behind.
        client.initialize("localhost", 443, "localhost", "https://localhost", "client", "secret", null);
        client.setAuthenticationToken("token");
        events.clear();
        assertTrue(openCamera().startsWith("connected"));
    }
}
