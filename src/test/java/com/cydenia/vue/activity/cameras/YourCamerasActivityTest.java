/*
 * Exercises the camera list screen while signed in through the SDK client: row order and state,
 * thumbnails, pull-to-refresh, taps that start live view, the drawer's mode picker, push-token
 * replacement and bitmap use counting. Each test signs in with VueClient before any screen is
 * built, then builds the screen through open, which returns only once the list has an adapter.
 * rows turns the adapter's rows into short strings such as "Garage sleeping thumb", so a whole
 * list can be compared in one assertion. Taps and pulls are sent as raw MotionEvents through
 * touch, and the same client is used to change or read server state next to what the screen does.
 */
package com.cydenia.vue.activity.cameras;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.await;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.Screens;
import com.cydenia.vue.activity.liveview.LiveViewActivity;
import com.cydenia.vue.cache.CameraSettingsCache;
import com.cydenia.vue.cache.CameraThumbCache;
import com.cydenia.vue.pushnotifications.VueGCMRegisterService;
import com.cydenia.vue.util.ConcurrentUseHelper;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.CloudServerRule;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.model.response.GetUserSettingsResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

/** The camera list, the drawer's mode picker and the push token upkeep, signed in against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YourCamerasActivityTest {

    /**
     * A new instance per test, as JUnit creates one test object per test method.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * The signed-in client, used to act on the server directly (wake a camera, set a token, read
     * user settings) alongside the screen.
     */
    private VueClient client;

    @Before
    public void signIn() {
        // The server address is set before signing in, and before open builds any screen.
        SettingsUtil.sharedInstance().setDebugServer(cloud.hostPort());
        client = cloud.client();
        // ok hands the client call a callback and yields its result. The mode test relies on the
        // same helper to read back a response.
        ok(cb -> client.signIn(USER, PASSWORD, cb));
    }

    /** Opens the screen and waits for its list. */
    public static YourCamerasActivity open(Intent intent) {
        // setup() runs the lifecycle through resume and makes the screen visible. The list's
        // adapter is not awaited inside setup, so the await here keeps callers from reading an
        // empty list.
        YourCamerasActivity activity = Robolectric.buildActivity(YourCamerasActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.your_cameras_list_view);
        await(() -> list.getAdapter() != null);
        return activity;
    }

    /** Each row as the adapter draws it: name, state from its layout and border, and "thumb" once the image shows. */
    private static List<String> rows(YourCamerasActivity activity) {
        ListView list = activity.findViewById(R.id.your_cameras_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row. The strings
            // therefore reflect the adapter's current data, not views already on screen.
            View row = list.getAdapter().getView(i, null, list);
            // Each row has an online half and an offline half. The one that is visible picks the
            // prefix for every other id looked up in that row.
            boolean offline = row.findViewById(R.id.offline_layout).getVisibility() == View.VISIBLE;
            String half = offline ? "offline" : "online";
            // The border drawable's source resource tells a sleeping camera apart:
            // circle_sleeping_drawable replaces the half's word with "sleeping". For example, an
            // online row with that border becomes "Garage sleeping", plus " thumb" if its image is
            // visible.
            int border = shadowOf(row.findViewById(getId(half, "camera_thumbnail_border")).getBackground()).getCreatedFromResId();
            rows.add(((TextView) row.findViewById(getId(half, "camera_name_text_view"))).getText()
                    + (border == R.drawable.circle_sleeping_drawable ? " sleeping" : " " + half)
                    + (row.findViewById(getId(half, "camera_thumbnail_image_view")).getVisibility() == View.VISIBLE ? " thumb" : ""));
        }
        return rows;
    }

    private static int getId(String half, String name) {
        // The ids are built from the half at run time, for example
        // "offline_camera_name_text_view". getIdentifier returns 0 when no id has that name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(half + "_" + name, "id", "com.cydenia.vue");
    }

    private static void touch(View view, int action, float y) {
        // Down time and event time are both the current uptime, x is fixed at 10, and only y
        // varies. This lets one helper serve both the pull gesture and simple taps.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    @Test
    public void listShowsCamerasInOrderWithStatesAndThumbsAndRefreshes() {
        // the emulated disk has room for the thumbnails
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
        // A null intent carries no notification extras, so nothing should open by itself.
        YourCamerasActivity activity = open(null);
        // the thumbnails arrive from the server, and each camera's settings reach the cache
        await(() -> List.of("CAM0001", "CAM0002", "CAM0003", "CAM0004").stream()
                .allMatch(id -> CameraThumbCache.sharedInstance().getFilePathForThumb(id) != null));
        // The list is not in id order: index 1 "Front Door" is CAM0001 and index 2 "Garage" is
        // CAM0002. The last camera's name itself contains "(offline)", followed by its offline
        // state.
        assertEquals(List.of("Driveway online thumb", "Front Door online thumb", "Garage sleeping thumb", "Backyard (offline) offline thumb"),
                rows(activity));
        // The settings reach the cache on their own schedule, so the time zone gets its own wait
        // after the rows are checked.
        await(() -> "America/New_York".equals(CameraSettingsCache.sharedInstance().getTimeZoneValueForCamera("CAM0002")));

        // Wakes CAM0002 (Garage) on the server only. The screen learns of it through the refresh
        // below.
        ok(cb -> client.wakeCamera("CAM0002", cb));
        ListView list = activity.findViewById(R.id.your_cameras_list_view);
        // A refresh installs a new adapter object, so comparing identity with this one detects
        // that the list was reloaded.
        Object before = list.getAdapter();
        View swipe = activity.findViewById(R.id.swipe_refresh_container);
        // Down at y 10, then move and up at y 400, makes a pull of 390 pixels on the refresh
        // container.
        touch(swipe, MotionEvent.ACTION_DOWN, 10);
        touch(swipe, MotionEvent.ACTION_MOVE, 400);
        touch(swipe, MotionEvent.ACTION_UP, 400);
        await(() -> list.getAdapter() != before);
        // Index 2 is Garage, which the wake call has moved from sleeping to online.
        assertTrue(rows(activity).get(2).startsWith("Garage online"));

        // a tap opens live view for that camera
        View frontDoor = list.getAdapter().getView(1, null, list).findViewById(R.id.online_camera_scale_on_touch_layout);
        touch(frontDoor, MotionEvent.ACTION_DOWN, 1);
        touch(frontDoor, MotionEvent.ACTION_UP, 1);
        Intent liveView = Screens.started(LiveViewActivity.class);
        // Row 1 carries CAM0001 and its name into the live view intent.
        assertEquals("CAM0001", liveView.getStringExtra("camera_id"));
        assertEquals("Front Door", liveView.getStringExtra("camera_name"));
    }

    @Test
    public void onlyTheFirstCameraOpenedFromANotificationStreamsFromItsTime() {
        // The notification names CAM0002, which is Garage at index 2, and carries the timestamp
        // 1234.
        Intent intent = new Intent().putExtra("is_from_push_notification", true).putExtra("extra_timestamp", 1234L)
                .putExtra(YourCamerasActivity.EXTRA_AUTO_OPEN_CAMERA_ID, "CAM0002");
        YourCamerasActivity activity = open(intent);
        // Live view starts on open, without any tap, for the camera named in the notification.
        Intent notified = Screens.started(LiveViewActivity.class);
        assertEquals("CAM0002", notified.getStringExtra("camera_id"));
        // The notification's extra_timestamp is passed on as stream_from_time.
        assertEquals(1234L, notified.getLongExtra("stream_from_time", 0));

        ListView list = activity.findViewById(R.id.your_cameras_list_view);
        // A second opening of the same camera, this time by tapping, gets no stream_from_time. The
        // -1 default comes back only when the extra is absent or set to -1, and wake_camera is
        // true.
        View garage = list.getAdapter().getView(2, null, list).findViewById(R.id.online_camera_scale_on_touch_layout);
        touch(garage, MotionEvent.ACTION_DOWN, 1);
        touch(garage, MotionEvent.ACTION_UP, 1);
        Intent tapped = Screens.started(LiveViewActivity.class);
        assertTrue(tapped.getBooleanExtra("wake_camera", false));
        assertEquals(-1L, tapped.getLongExtra("stream_from_time", -1));
    }

    @Test
    public void drawerModePickerSetsTheModeOnTheServerAndShowsIt() {
        YourCamerasActivity activity = open(null);
        View drawer = activity.findViewById(R.id.left_drawer);
        // The drawer button makes left_drawer visible.
        activity.findViewById(R.id.drawer_button).performClick();
        assertEquals(View.VISIBLE, drawer.getVisibility());

        activity.findViewById(R.id.mode_arm_layout).performClick();
        // Each poll makes a new getUserSettings request. It ends once the server's "currentMode"
        // setting reads "Arm".
        await(() -> {
            GetUserSettingsResponse settings = ok(cb -> client.getUserSettings(cb));
            return settings.data.userSettings.stream().anyMatch(s -> "currentMode".equals(s.identifier) && "Arm".equals(s.state));
        });
        // The chosen mode's row is painted vue_green and the disarm row is not. Both backgrounds
        // are plain ColorDrawables, which the casts rely on.
        int green = activity.getColor(R.color.vue_green);
        assertEquals(green, ((ColorDrawable) activity.findViewById(R.id.mode_arm_layout).getBackground()).getColor());
        assertTrue(green != ((ColorDrawable) activity.findViewById(R.id.mode_disarm_layout).getBackground()).getColor());

        // the current screen's drawer row only closes the drawer
        ListView drawerList = activity.findViewById(R.id.drawer_list);
        // Position 1 with id 1 is treated as the row for this screen. Clicking it sets the drawer
        // to INVISIBLE, not GONE.
        drawerList.performItemClick(null, 1, 1);
        assertEquals(View.INVISIBLE, drawer.getVisibility());
    }

    @Test
    public void changedPushTokenReplacesTheOldOneOnTheServer() {
        // Before the screen opens, the server holds "old-token" for USER and the app records it as
        // the last token it sent.
        ok(cb -> client.setNotificationToken("old-token", cb));
        SettingsUtil.sharedInstance().setLastPushToken("old-token");
        // Runs the registration service once, synchronously through handleIntent. This leaves the
        // current push token in the shared settings, which the next line reads.
        Robolectric.buildIntentService(VueGCMRegisterService.class, new Intent()).create().handleIntent();
        String token = SettingsUtil.sharedInstance().getPushToken();

        open(null);
        // Opening the screen is what updates the server. The wait ends only when the user's list
        // is exactly the new token, so the old one must be gone and the new one present only once.
        await(() -> cloud.server.pushTokens(USER).equals(List.of(token)));
    }

    @Test
    public void aThumbInUseTwiceIsRecycledOnlyAfterItsLastUse() {
        // A 4 by 4 bitmap is enough, since only the use count and recycled flag matter.
        Bitmap thumb = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ConcurrentUseHelper uses = ConcurrentUseHelper.sharedInstance();
        // Trace: two uses make a count of 2, and safeRecycleBitmap while in use leaves the bitmap
        // alone. One removal leaves 1 use, still not recycled. The last removal brings the count
        // to 0, and the earlier recycle request is carried out then.
        uses.setBitmapInUse(thumb);
        uses.setBitmapInUse(thumb);
        uses.safeRecycleBitmap(thumb);
        uses.removeBitmapInUse(thumb);
        assertFalse(thumb.isRecycled());
        uses.removeBitmapInUse(thumb);
        assertTrue(thumb.isRecycled());
    }

    @Test
    public void aNotificationForACameraNotListedLeavesTappedCamerasLive() {
        // CAM0101 is not among the listed cameras, so no camera matches the notification.
        Intent intent = new Intent().putExtra("is_from_push_notification", true).putExtra("extra_timestamp", 1234L)
                .putExtra(YourCamerasActivity.EXTRA_AUTO_OPEN_CAMERA_ID, "CAM0101");
        YourCamerasActivity activity = open(intent);
        ListView list = activity.findViewById(R.id.your_cameras_list_view);
        View garage = list.getAdapter().getView(2, null, list).findViewById(R.id.online_camera_scale_on_touch_layout);
        touch(garage, MotionEvent.ACTION_DOWN, 1);
        touch(garage, MotionEvent.ACTION_UP, 1);
        Intent tapped = Screens.started(LiveViewActivity.class);
        // Tapping Garage still opens CAM0002 with a wake and no stream_from_time. The
        // notification's timestamp is not applied to a different camera.
        assertEquals("CAM0002", tapped.getStringExtra("camera_id"));
        assertTrue(tapped.getBooleanExtra("wake_camera", false));
        assertEquals(-1L, tapped.getLongExtra("stream_from_time", -1));
    }
}
