/*
 * Plays recorded video for camera CAM0001 from the CloudServerRule's server and downloads a clip
 * through the system download manager. Setup signs in, caches the cameras, finds a person event in
 * the last hour, opens LiveViewActivity directly and drags its event slider to 20 s after that
 * event, waiting until video shows. Tests then move the slider with drag() and run the clock with
 * idleFor(), which advances the main looper and gives worker threads a moment. Playback is judged
 * by the slider's scroll time, view visibility and counted VideoStreamingUtil log lines. The clip
 * test answers each download request itself and checks that the parts are joined in order.
 */
package com.cydenia.vue.activity.liveview;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.await;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.cache.CameraSettingsCache;
import com.cydenia.vue.model.ActivityThumb;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vue.ui.VideoEventSliderView;
import com.cydenia.vue.ui.VideoThumbSliderView;
import com.cydenia.vue.util.FormattingUtil;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.CloudServerRule;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.model.response.GetCamerasResponse;
import com.cydenia.vuesdk.model.response.GetEventsResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** Recorded video in live view and a clip download, on camera CAM0001 of the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordedVideoTest {

    /**
     * A fresh server per test; its seeded events and recordings set the times the tests rely on.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private LiveViewActivity activity;
    private VideoEventSliderView slider;
    /**
     * Epoch seconds the slider was dragged to in setup: the person event plus 20.
     */
    private long selectedTime;

    @Before
    public void scrubToThePersonEventHalfAnHourAgo() throws InterruptedException {
        SettingsUtil.sharedInstance().setDebugServer(cloud.hostPort());
        VueClient client = cloud.client();
        ok(cb -> client.signIn(USER, PASSWORD, cb));
        GetCamerasResponse cameras = ok(cb -> client.getCameras(cb));
        // LiveViewActivity looks the camera up in this cache, so it must be filled before the
        // screen opens.
        CameraCache.sharedInstance().addCameras(cameras.data.cameras);
        // Epoch seconds, the unit of the events' utcTime and of the slider's scroll time.
        long now = System.currentTimeMillis() / 1000;
        GetEventsResponse events = ok(cb -> client.getEvents("CAM0001", now - 3600, 3600, 10, 0, cb));
        // get() throws if the last hour holds no person event.
        long personEvent = events.data.events.stream().filter(event -> event.subType.equals("person")).findFirst().get().utcTime;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveViewActivity.class)
                .putExtra("camera_id", "CAM0001").putExtra("camera_name", "Front Door");
        activity = Robolectric.buildActivity(LiveViewActivity.class, intent).setup().get();
        // Robolectric draws no window, so the texture view gets the surface the system would give it.
        TextureView texture = activity.findViewById(R.id.video_texture_view);
        texture.setSurfaceTexture(new SurfaceTexture(0));
        slider = activity.findViewById(R.id.video_event_slider_widget);
        // The slider shows an hour across its width; 20 s after the event lies in the event's recording.
        selectedTime = personEvent + 20;
        // Pixels per second is width / 3600, and a positive dx moves back in time. Example: on a
        // 720 px slider, a target 1800 s earlier is a drag of 360 px to the right.
        drag(slider, (float) ((slider.getCurrentScrollTime() - selectedTime) * slider.getWidth() / 3600));
        // A tolerance of half a second absorbs the 5 px steps of drag().
        assertEquals(selectedTime, slider.getCurrentScrollTime(), 0.5);
        // Setup ends only once playback has replaced the cover.
        await(() -> texture.getVisibility() == View.VISIBLE && activity.findViewById(R.id.video_cover_layout).getVisibility() == View.GONE);
    }

    @Test
    public void playsFromTheScrubbedTimeAndGoesLiveAtTheEnd() throws InterruptedException {
        idleFor(5000);
        // Five seconds of clock should move the playhead by 5 s, give or take one.
        assertEquals(selectedTime + 5, slider.getCurrentScrollTime(), 1);
        TextView time = activity.findViewById(R.id.live_view_time_text_view);
        String timeZone = CameraSettingsCache.sharedInstance().getTimeZoneValueForCamera("CAM0001");
        // The time label must equal the scroll time, turned into milliseconds and formatted in the
        // camera's time zone.
        assertEquals(FormattingUtil.utcTimeAsLiveViewCurrentTimeString((long) slider.getCurrentScrollTime() * 1000, timeZone), time.getText().toString());

        // A full width to the left is an hour forward, which passes now and lands at the live end.
        drag(slider, -slider.getWidth());
        idleFor(2000);
        assertTrue(slider.isAtEnd());
        // At the live end the recorded-video texture is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.video_texture_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.live_text_view_disabled).getVisibility());
    }

    @Test
    public void aTenSecondClipEndsAsOneFileOfItsPartsInOrder() throws Exception {
        // Granted up front so the download flow doesn't stop to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkedPerformClick fails if the button isn't shown and enabled.
        shadowOf(activity.<View>findViewById(R.id.live_menu_download_video_button)).checkedPerformClick();
        idleFor(1000);
        shadowOf(activity.<View>findViewById(R.id.video_10_seconds_button)).checkedPerformClick();

        // The test is the system's download manager: it fetches each request to its destination and says so.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        File folder = null;
        // The seed's video items last 10 s each, so a 10 s clip spans two of them, asked for one after the other.
        for (int id = 0; id < 2; id++) {
            // The number of requests expected once part id + 1 has been asked for; the next part
            // must not be requested before the previous one completes.
            int requests = id + 1;
            await(() -> downloads.getRequestCount() == requests);
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            assertEquals("Downloading Video Part " + requests, request.getTitle().toString());
            File destination = new File(request.getDestination().getPath());
            // Kept to check, after the loop, what the folder holds.
            folder = destination.getParentFile();
            if (id == 0) {
                // another download's completion leaves the clip waiting for its own part
                activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 42L));
                idleFor(1000);
                // The unrelated completion must not start the second part.
                assertEquals(1, downloads.getRequestCount());
            }
            // Fetches the part from the server and writes it to the destination as the download
            // manager would, keeping the bytes in order for the final comparison.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                byte[] part = in.readAllBytes();
                Files.write(destination.toPath(), part);
                parts.write(part);
            }
            // The completion's id is the same one getRequest(id) used for this part.
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) id));
        }

        // Up to 100 rounds of 200 ms of clock for the completion dialog.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            idleFor(200);
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your video has completed downloading", shadowOf(alert).getMessage().toString());
        // No third part was requested.
        assertEquals(2, downloads.getRequestCount());
        File[] files = folder.listFiles();
        // One file only, whose bytes are the two parts joined in order.
        assertEquals(1, files.length);
        assertArrayEquals(parts.toByteArray(), Files.readAllBytes(files[0].toPath()));
    }

    /** A finger's drag by dx in steps slow enough not to fling, then a short wait for the release. */
    private static void drag(View view, float dx) throws InterruptedException {
        // The drag starts at the view's centre.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        float end = x + dx;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        while (x != end) {
            // Steps of 5 px, clamped to end so that x reaches it exactly and the loop ends. With
            // dx of 0 there is no move at all.
            x = dx > 0 ? Math.min(x + 5, end) : Math.max(x - 5, end);
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the release's scroll time to settle.
        idleFor(100);
    }

    /** Lets the clock run, and the app's worker threads catch up. */
    private static void idleFor(long millis) throws InterruptedException {
        // Runs the main looper's clock ahead first, then sleeps briefly in real time so background
        // threads can post results, then runs what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTimeWithNoVideoAfterItIsAskedForOnce() throws InterruptedException {
        // Counted before the drag, so only the calls it causes are compared.
        long asked = logged("(VID_DEBUG) calling getMedia");
        // The newest recording ends 250 s ago, so two minutes ago has no video to play.
        drag(slider, (float) ((slider.getCurrentScrollTime() - (System.currentTimeMillis() / 1000 - 120)) * slider.getWidth() / 3600));
        // Seven seconds of clock in all, enough for a retry to show up if one were made.
        idleFor(5000);
        for (int i = 0; i < 10; i++) {
            idleFor(200);
        }
        // Exactly one more getMedia call: the empty time is asked for once and not again.
        assertEquals(asked + 1, logged("(VID_DEBUG) calling getMedia"));
    }

    @Test
    public void aRecordingPlaysFromItsFirstPartOnceToItsEnd() throws InterruptedException {
        // 100 s before the person event no video is recorded; the video starts with the event's recording.
        long event = selectedTime - 20;
        // Moves to 100 s before the event.
        drag(slider, (float) ((slider.getCurrentScrollTime() - (event - 100)) * slider.getWidth() / 3600));
        idleFor(5000);
        await(() -> activity.findViewById(R.id.video_cover_layout).getVisibility() == View.GONE);
        idleFor(5000);
        // Playback should begin at the event, so 5 s later the playhead is at event + 5.
        assertEquals(event + 5, slider.getCurrentScrollTime(), 1);

        // its 100 s end, and the video stays at its end
        idleFor(100000);
        for (int i = 0; i < 10; i++) {
            idleFor(1000);
        }
        assertTrue(slider.getCurrentScrollTime() > event + 90);
    }

    @Test
    public void goingLiveWhileThePlaylistIsFetchedLeavesVideoToPlayAgain() throws InterruptedException {
        // a time outside the playing video stops it; the stop's timeout then loads that time
        long asked = logged("(VID_DEBUG) calling getMedia");
        long started = logged("Player startStreaming called");
        // 100 s back in time, outside the video playing now.
        drag(slider, (float) (100.0 * slider.getWidth() / 3600));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs the looper one task at a time until the stop's timeout asks for the new time's
        // media.
        while (logged("(VID_DEBUG) calling getMedia") == asked) {
            looper.runOneTask();
        }
        // one task at a time, until the player fetches its playlist
        while (logged("Player startStreaming called") == started) {
            // When the looper is idle, the work is on a background thread, so wait a little in
            // real time.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // Going live at this point, between the request and the start of playback.
        drag(slider, -slider.getWidth());
        assertTrue(slider.isAtEnd());

        // Dragging back to the selected time must bring video up again.
        drag(slider, (float) ((slider.getCurrentScrollTime() - selectedTime) * slider.getWidth() / 3600));
        await(() -> activity.findViewById(R.id.video_texture_view).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.video_cover_layout).getVisibility() == View.GONE);
    }

    private static long logged(String text) {
        // All these lines are logged under the VideoStreamingUtil tag; prefix match as in the
        // other helpers.
        return ShadowLog.getLogsForTag("VideoStreamingUtil").stream().filter(log -> log.msg.startsWith(text)).count();
    }

    @Test
    public void theNewestMotionWithNothingAfterItIsAThumb() {
        long now = System.currentTimeMillis() / 1000;
        // The last ten minutes of events, fetched through the shared client that setup signed in.
        GetEventsResponse events = ok(cb -> VueClient.sharedInstance().getEvents("CAM0001", now - 600, 600, 10, 0, cb));
        VideoThumbSliderView thumbs = activity.findViewById(R.id.thumb_slider_widget);
        // The first event in the response must be the thumb slider's earliest time.
        assertEquals(events.data.events.get(0).utcTime, thumbs.getEarliestTime(), 0);
    }

    @Test
    public void aThumbnailIsCroppedToTheShapeOfItsThumb() {
        // The slider's thumbs are 16:10 (here 160x100); the seed's 160x90 thumbnail keeps its full height.
        ActivityThumb thumb = new ActivityThumb(new P2PActivity());
        thumb.thumbnail = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        thumb.generateBitmapBounds(new Rect(0, 0, 160, 100));
        assertEquals(new Rect(8, 0, 152, 90), thumb.bitmapBounds);
        // A square one keeps its full width.
        thumb.thumbnail = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A 100x100 bitmap keeps its 100 columns and 100 / 1.6 = 62.5 rows, centred from about
        // 18.75, which the bounds round to 19 and 82.
        thumb.generateBitmapBounds(new Rect(0, 0, 160, 100));
        assertEquals(new Rect(0, 19, 100, 82), thumb.bitmapBounds);
    }
}
