/*
 * Drives the live view screen against the CloudServerRule's local server, signing in before each
 * test and tearing down any open screen afterwards. Most tests open a camera through the camera
 * list, so the live screen is built from the intent that list started, and then wait for a
 * streaming StreamView. Outcomes are read from the server's state, from files, or by counting log
 * lines through logged(). The main looper is idled by hand where the screen's timers must fire,
 * and left alone where only background threads matter.
 */
package com.cydenia.vue.activity.liveview;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.await;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cydenia.tekniqueav.StreamView;
import com.cydenia.vue.R;
import com.cydenia.vue.Screens;
import com.cydenia.vue.activity.cameras.YourCamerasActivity;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.CloudServerRule;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.internal.P2PCameraHelper;
import com.cydenia.vuesdk.model.response.GetCameraSettingsResponse;
import com.cydenia.vuesdk.model.response.GetSleepingStatusResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

/** Live view from the camera list on the P2P and server stand-ins: stream, wake, push to talk, snapshot, upload toggle. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewStreamTest {

    /**
     * A fresh server per test, whose hostPort, client() and server the tests use.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private VueClient client;
    /**
     * Kept so leave() can tear the screen down; null while no live view is open.
     */
    private ActivityController<LiveViewActivity> live;

    @Before
    public void signIn() {
        // Points the app at the rule's server before a client is made, so the screens and the test
        // talk to the same server.
        SettingsUtil.sharedInstance().setDebugServer(cloud.hostPort());
        client = cloud.client();
        // ok(...) returns the callback's response, so the session exists before any screen opens.
        ok(cb -> client.signIn(USER, PASSWORD, cb));
    }

    @After
    public void leave() {
        // Running leave() twice is harmless: the first test calls it itself, then @After finds
        // live null.
        if (live != null) {
            live.pause().stop().destroy();
            live = null;
        }
    }

    /** The camera list opens the camera as a tap does. */
    private LiveViewActivity open(String cameraId) {
        // The auto-open extra makes the camera list start LiveViewActivity as a tap would, and
        // Screens.started hands over that intent so the live view is built from it.
        Robolectric.buildActivity(YourCamerasActivity.class,
                new Intent().putExtra(YourCamerasActivity.EXTRA_AUTO_OPEN_CAMERA_ID, cameraId)).setup();
        live = Robolectric.buildActivity(LiveViewActivity.class, Screens.started(LiveViewActivity.class)).setup();
        return live.get();
    }

    private StreamView awaitStream() {
        ViewGroup video = live.get().findViewById(R.id.video_relative_layout);
        // The StreamView is expected as the last child of the video layout, and the wait lasts
        // until it is actually streaming, not just added.
        await(() -> video.getChildAt(video.getChildCount() - 1) instanceof StreamView
                && ((StreamView) video.getChildAt(video.getChildCount() - 1)).isStreaming());
        return (StreamView) video.getChildAt(video.getChildCount() - 1);
    }

    private static long logged(String tag, String text) {
        // Prefix match, so a message carrying extra details after the text still counts.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(text)).count();
    }

    @Test
    public void liveStreamAdaptsItsBitrateAndClosesOnLeaving() throws InterruptedException {
        open("CAM0001");
        // The stream's RTSP URL is in its content description; the port changes with every run, so
        // only host and path are checked.
        assertTrue(awaitStream().getContentDescription().toString().matches("rtsp://127\\.0\\.0\\.1:\\d+/stream2"));

        // RTCP reports come every 2 s; the first mode change is allowed 30 s after the screen opened
        for (int i = 0; i < 400 && logged("LiveViewFragment", "Update live streaming mode success") == 0; i++) {
            // Lets the fragment's posted tasks run; the sleep lets real time pass for the reports.
            // At most 400 rounds of 100 ms gives about 40 s.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Exactly one change: a second success within the window would fail the test.
        assertEquals(1, logged("LiveViewFragment", "Update live streaming mode success"));

        leave();
        // The P2P session closes asynchronously after the screen is destroyed.
        await(() -> !P2PCameraHelper.sharedInstance().isCameraActive("CAM0001"));
    }

    @Test
    public void sleepingCameraIsWokenThenStreamed() {
        open("CAM0002");
        // Polls the server's sleep status until the camera reports "online", which only the
        // screen's wake requests bring about.
        await(() -> "online".equals(((GetSleepingStatusResponse) ok(cb -> client.getCamerasSleepStatus("CAM0002", cb))).data.sleepStatus));
        // the screen keeps waking the camera each second and goes live after 55 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        awaitStream();
    }

    @Test
    public void holdingPushToTalkSendsAudioUntilReleased() throws InterruptedException {
        // Each read parks 20 ms and fills the buffer with a constant non-zero sample, so the
        // recorder yields steady audio without a microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                LockSupport.parkNanos(20_000_000);
                Arrays.fill(audioData, offset, offset + size, (short) 0x4000);
                return size;
            }
        });
        LiveViewActivity activity = open("CAM0001");
        awaitStream();
        // Tapping the mic starts a permission request for result, which the test answers below.
        activity.findViewById(R.id.live_menu_mic_button).performClick();
        // RECORD_AUDIO is asked for by the screen, whose result enables the button
        ShadowActivity shadow = shadowOf(activity);
        // Kept so the result is delivered for the same request the screen started.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadow.receiveResult(request, Activity.RESULT_OK, null);

        // audio goes from the recording thread through the SDK's P2P thread; the main looper is left
        // alone, as its pulse animations would keep idling from ending while the button is held
        View button = activity.findViewById(R.id.push_to_talk_buttons_container);
        // The press is held without idling the looper; up to 200 rounds of 100 ms, about 20 s, for
        // five successful audio sends.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (int i = 0; i < 200 && logged("P2PCamera", "SentAUDIO,  result=OK") < 5; i++) {
            Thread.sleep(100);
        }
        assertTrue(logged("P2PCamera", "SentAUDIO,  result=OK") >= 5);
        // Releasing should stop sending. Half a second lets in-flight packets finish, then the
        // count must stay the same over the next half second.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Thread.sleep(500);
        long sent = logged("P2PCamera", "SentAUDIO");
        Thread.sleep(500);
        assertEquals(sent, logged("P2PCamera", "SentAUDIO"));
    }

    @Test
    public void snapshotWhileLiveIsSavedAsAFile() {
        LiveViewActivity activity = open("CAM0001");
        awaitStream();
        activity.findViewById(R.id.live_menu_snapshot_button).performClick();
        // Exactly one non-empty file must appear in this folder under external storage.
        File snapshots = new File(Environment.getExternalStorageDirectory(), "vue_snapshots");
        await(() -> snapshots.listFiles() != null && snapshots.listFiles().length == 1 && snapshots.listFiles()[0].length() > 0);
    }

    private String uploadMode() {
        GetCameraSettingsResponse settings = ok(cb -> client.getCameraSettings("CAM0001", cb));
        // get() throws if the camera has no uploadMode setting, which fails the await.
        return settings.data.cameraSettings.stream().filter(s -> "uploadMode".equals(s.identifier)).findFirst().get().state;
    }

    @Test
    public void cameraButtonTurnsRecordingUploadOffAndOn() {
        View cameraButton = open("CAM0001").findViewById(R.id.live_menu_camera_button);
        // The first tap turns upload off ("0"), the second turns it back to "2".
        cameraButton.performClick();
        await(() -> "0".equals(uploadMode()));
        cameraButton.performClick();
        await(() -> "2".equals(uploadMode()));
    }

    @Test
    public void cameraMissingFromTheCacheOpensWithTheTroubleCover() {
        // Built directly, skipping the camera list, so CAM0999 is never put into the camera cache.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveViewActivity.class)
                .putExtra("camera_id", "CAM0999").putExtra("camera_name", "Gone");
        live = Robolectric.buildActivity(LiveViewActivity.class, intent).setup();
        assertEquals(View.VISIBLE, live.get().findViewById(R.id.camera_connection_trouble_text_view).getVisibility());
    }

    @Test
    public void newestEventsAreStillLoadedAfterPagingBackThreeDays() {
        // Each move of 1000 px past the oldest end should load one more page of events.
        View slider = open("CAM0003").findViewById(R.id.video_event_slider_widget);
        // holding the event slider at its oldest end asks for one more hour of events each move, back to 3 days
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        long pages;
        int x = 10;
        do {
            pages = logged("LiveViewFragment", "loadActivities,  success");
            // Adds 1000 px to x for each move.
            x += 1000;
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
            // Waits up to 50 × 20 ms for the page this move asked for.
            for (int i = 0; i < 50 && logged("LiveViewFragment", "loadActivities,  success") == pages; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                LockSupport.parkNanos(20_000_000);
            }
        } while (logged("LiveViewFragment", "loadActivities,  success") > pages && pages < 100);
        // Three days of one-hour pages is 3 × 24 = 72; the range allows a page either side.
        assertTrue("pages: " + pages, pages >= 72 && pages <= 74);
        long paged = pages;
        // the newest events are asked for every 3 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        await(() -> logged("LiveViewFragment", "loadActivities,  success") > paged);
    }
}
