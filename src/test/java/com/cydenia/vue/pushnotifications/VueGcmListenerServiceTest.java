/*
 * Tests the push listener by starting VueGcmListenerService with the extras a push delivery
 * carries and reading back the one notification it posts. The tap tests then follow that
 * notification's content intent through Welcome, the splash and a one-click Sign In to Your
 * Cameras. Setup saves credentials and sets the authenticated flag, so Welcome routes to Sign In
 * and the fields are already filled. Setup also signs a client in and takes a real CAM0001 event
 * time from the server into motionEvent. The push carries that time, and the live-view test
 * expects the slider to reach it.
 */
package com.cydenia.vue.pushnotifications;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.await;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cydenia.vue.R;
import com.cydenia.vue.Screens;
import com.cydenia.vue.activity.authentication.signin.SignInActivity;
import com.cydenia.vue.activity.cameras.YourCamerasActivity;
import com.cydenia.vue.activity.liveview.LiveViewActivity;
import com.cydenia.vue.activity.welcome.WelcomeActivity;
import com.cydenia.vue.ui.VideoEventSliderView;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.CloudServerRule;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.model.response.GetEventsResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A push is delivered as the push service does, by starting the listener service with the message as extras. */
@RunWith(RobolectricTestRunner.class)
public class VueGcmListenerServiceTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * Epoch seconds of the first CAM0001 event the server returns; it is sent as the push's
     * timestamp extra and compared with the slider's rounded scroll time.
     */
    private long motionEvent;

    @Before
    public void signedInBeforeOnThisDevice() {
        SettingsUtil settings = SettingsUtil.sharedInstance();
        settings.setDebugServer(cloud.hostPort());
        // The saved credentials are what let openThroughSignIn sign in with a single button click.
        settings.saveLastUserCredentials(USER, PASSWORD);
        settings.userHasAuthenticated();
        VueClient client = cloud.client();
        // The events query below needs a signed-in client.
        ok(cb -> client.signIn(USER, PASSWORD, cb));
        long now = System.currentTimeMillis() / 1000;
        // Passes a start ten minutes before now, in epoch seconds, and 600; the seed must yield at
        // least one event, or get(0) throws.
        GetEventsResponse events = ok(cb -> client.getEvents("CAM0001", now - 600, 600, 10, 0, cb));
        motionEvent = events.data.events.get(0).utcTime;
    }

    @Test
    public void aMotionPushOpensLiveViewOnThatCameraAtThatTime() {
        Notification notification = push("Motion at Front Door", "CAM0001");
        // The title is a fixed app name, while the text is the push message unchanged; the icon
        // and colour are the ones expected for a motion push.
        assertEquals("Vue", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Motion at Front Door", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.movement_icon, notification.getSmallIcon().getResId());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.event_motion), notification.color);

        // The tap ends on Your Cameras, and that screen, once set up, is expected to forward to
        // Live View for the camera in the push.
        Intent yourCameras = openThroughSignIn(notification);
        Robolectric.buildActivity(YourCamerasActivity.class, yourCameras).setup();
        Intent liveView = Screens.started(LiveViewActivity.class);
        assertEquals("CAM0001", liveView.getStringExtra(LiveViewActivity.EXTRA_CAMERA_ID));
        Activity activity = Robolectric.buildActivity(LiveViewActivity.class, liveView).setup().get();
        VideoEventSliderView slider = activity.findViewById(R.id.video_event_slider_widget);
        // Idles until the slider's scroll time, rounded to whole seconds, equals the event time,
        // for up to 20 s.
        await(() -> Math.round(slider.getCurrentScrollTime()) == motionEvent);
    }

    @Test
    public void aPushWithoutACameraOpensTheCameraList() {
        // With no camera the extra is left out altogether rather than sent empty.
        Notification notification = push("Motion detected", null);
        assertEquals("Motion detected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Activity activity = Robolectric.buildActivity(YourCamerasActivity.class, openThroughSignIn(notification)).setup().get();
        ListView cameras = activity.findViewById(R.id.your_cameras_list_view);
        // Waits for the camera list to load, then idles once more so that any forward Your Cameras
        // might post would be recorded.
        await(() -> cameras.getAdapter() != null && cameras.getAdapter().getCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was started after Your Cameras, so a push without a camera stays on the list.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private Notification push(String message, String cameraSerial) {
        // Every extra is a String, as in a delivered push, so the timestamp is sent as a string of
        // seconds.
        Intent delivery = new Intent().putExtra("from", "1234567890").putExtra("message", message)
                .putExtra("type", "motion").putExtra("timestamp", String.valueOf(motionEvent)).putExtra("url", "");
        if (cameraSerial != null) {
            delivery.putExtra("camera serial", cameraSerial);
        }
        // startCommand calls onStartCommand directly, with flags 0 and start id 1.
        Robolectric.buildService(VueGcmListenerService.class, delivery).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification per push; each test runs in its own Robolectric environment, so
        // none are left from other tests.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** Opens the notification's screen, lets the splash pass and signs in with the saved credentials. */
    private static Intent openThroughSignIn(Notification notification) {
        // The saved intent is the one wrapped in the PendingIntent, which is what a tap would
        // send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(WelcomeActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The saved credentials fill the form, so one click on the sign-in button is enough.
        Screens.next(SignInActivity.class).findViewById(R.id.sign_in_button).performClick();
        return Screens.started(YourCamerasActivity.class);
    }

    @Test
    public void aPushWithoutATimestampIsShownForTimeZero() {
        Intent delivery = new Intent().putExtra("from", "1234567890").putExtra("message", "Motion at Front Door")
                .putExtra("type", "motion").putExtra("camera serial", "CAM0001");
        Robolectric.buildService(VueGcmListenerService.class, delivery).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The default of -1 tells an absent extra from a zero, so this checks the service writes 0
        // when no timestamp came.
        assertEquals(0L, shadowOf(notification.contentIntent).getSavedIntent().getLongExtra(VueGcmListenerService.EXTRA_TIMESTAMP, -1));
    }
}
