package com.cydenia.vue.activity.activitylist;

import static com.cydenia.vuesdk.CloudServerRule.PASSWORD;
import static com.cydenia.vuesdk.CloudServerRule.USER;
import static com.cydenia.vuesdk.CloudServerRule.await;
import static com.cydenia.vuesdk.CloudServerRule.ok;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cydenia.vue.R;
import com.cydenia.vue.Screens;
import com.cydenia.vue.activity.liveview.LiveViewActivity;
import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.cache.EventCache;
import com.cydenia.vue.ui.ActivitySliderView;
import com.cydenia.vue.ui.LoadMoreAtEndRecyclerView;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.CloudServerRule;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.GetCamerasResponse;
import com.cydenia.vuesdk.model.response.GetEventsResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The activity list of all cameras (the drawer's Activity) on the seed's events. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListActivityTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private VueClient client;
    private ActivityController<ActivityListActivity> screen;
    private LoadMoreAtEndRecyclerView list;

    @Before
    public void open() {
        // Set before the activity is built, so its requests reach this test's server.
        SettingsUtil.sharedInstance().setDebugServer(cloud.hostPort());
        client = cloud.client();
        ok(cb -> client.signIn(USER, PASSWORD, cb));
        // The camera list has filled the camera cache before the drawer leads here.
        GetCamerasResponse cameras = ok(cb -> client.getCameras(cb));
        CameraCache.sharedInstance().addCameras(cameras.data.cameras);

        // setup resumes the activity, which loads the list on its own; the await waits for the
        // first rows.
        screen = Robolectric.buildActivity(ActivityListActivity.class, new Intent()).setup();
        list = screen.get().findViewById(R.id.activity_recycler_view);
        await(() -> list.getChildCount() > 0);
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    /** The kind and camera of each row on screen, without its time. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Drops the row's first line, its time, and joins the rest: "10:00\nMotion\nFront
            // Door\n" becomes "Motion Front Door| ".
            String row = Screens.text(list.getChildAt(i));
            rows.append(row.substring(row.indexOf('\n') + 1).replace('\n', ' ')).append("| ");
        }
        return rows.toString();
    }

    @Test
    public void groupsAllCamerasEventsNewestFirstWithThumbnails() {
        // CAM0004's motion_pir shows as motion; the lone trigger that ends a camera's events forms no activity.
        assertEquals("Motion Front Door | Motion Driveway | Person Front Door | Camera online Garage | ", rows());
        // Thumbnails arrive after the rows, so they are awaited separately.
        await(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.thumb_image_view)).getDrawable() != null);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextWeek() {
        // Reaching position 5 loads the next week, which brings the adapter to 7 rows.
        list.setSelection(5);
        await(() -> list.getAdapter().getCount() == 7);
        list.setSelection(6);
        await(() -> list.getLastVisiblePosition() == 6);
        // rows lists only the visible children, so this is the scrolled-to part of the list.
        assertEquals("Camera online Garage | Camera offline Backyard | Motion Backyard Person Backyard | Camera online Backyard | ", rows());
    }

    @Test
    public void tappingARowOpensLiveViewAtItsTime() {
        GetEventsResponse newest = ok(cb -> client.getEvents("CAM0001", 0, 0, 1, 0, cb));
        list.getChildAt(0).performClick();

        Intent liveView = Screens.started(LiveViewActivity.class);
        assertEquals("CAM0001", liveView.getStringExtra("camera_id"));
        assertEquals("Front Door", liveView.getStringExtra("camera_name"));
        // The tapped row is the newest, so it must open at Front Door's newest event.
        assertEquals(newest.data.events.get(0).utcTime, liveView.getLongExtra("stream_from_time", 0));
    }

    @Test
    public void sliderCursorScrollsTheListToTheOldestRow() {
        ActivitySliderView slider = screen.get().findViewById(R.id.activity_slider);
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        // Between the oldest row's newer event (4 h ago) and its centre: that row holds the time.
        float y = slider.getYPositionFromTime(Instant.now().getEpochSecond() - 4 * 3600 - 60);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Presses at y 1 and drags to 1 + y, moving the cursor y pixels down from the top.
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, action == MotionEvent.ACTION_DOWN ? 1 : 1 + y, 0));
        }
        await(() -> list.getLastVisiblePosition() == 5);
    }

    @Test
    public void pullingDownRefreshesTheListOnceItHasLoaded() {
        Object before = list.getAdapter();
        View swipe = screen.get().findViewById(R.id.swipe_refresh_container);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // A 290-pixel pull, from y 10 to 300.
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? 10 : 300, 0));
        }
        // A refresh brings in a new adapter, so the identity check tells the reloaded list from
        // the first one.
        await(() -> list.getAdapter() != before && list.getChildCount() > 0);
        assertEquals("Motion Front Door | Motion Driveway | Person Front Door | Camera online Garage | ", rows());
    }

    /** The seed's CAM0001 events lie 300, 1800 and 7200 s before the returned time. */
    private long frontDoorNow() {
        GetEventsResponse newest = ok(cb -> client.getEvents("CAM0001", 0, 0, 1, 0, cb));
        // The newest event is n - 300, so n is 300 s after it.
        return newest.data.events.get(0).utcTime + 300;
    }

    /** Each answer of a retrieval through the event cache: its event times, newest first, or null for a failure. */
    private static VueCallback<GetEventsResponse> into(List<List<Long>> answers) {
        return new VueCallback<GetEventsResponse>() {
            @Override
            protected void onSuccessAction(GetEventsResponse response) {
                answers.add(response.data.events.stream().map(event -> event.utcTime).collect(Collectors.toList()));
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                // null marks a failure, so a list can count answers of both kinds.
                answers.add(null);
            }
        };
    }

    private static List<Long> cached(String cameraId, long endTime, long duration, int maxEvents) {
        List<List<Long>> answers = new ArrayList<>();
        EventCache.sharedInstance().retrieveEventsUsingCache(cameraId, endTime, duration, maxEvents, into(answers));
        // Waits for the first answer only; a later one goes unchecked here.
        await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void eventCacheListsAWindowInsideACachedRunAndEachEventOnce() {
        long n = frontDoorNow();
        // A window of 3 * 3600 = 10800 s covers n - 10800 to n, so all three events.
        assertEquals(List.of(n - 300, n - 1800, n - 7200), cached("CAM0001", n, 3 * 3600, 10));
        // Asked again, the newest event comes from the cache and from the request after it.
        assertEquals(List.of(n - 300, n - 1800, n - 7200), cached("CAM0001", n, 3 * 3600, 10));
        // Inside the cached run, between its oldest and newest event.
        assertEquals(List.of(n - 1800), cached("CAM0001", n - 1000, 1000, 10));
        // n - 3000 to n holds n - 300 and n - 1800 but not n - 7200.
        assertEquals(List.of(n - 300, n - 1800), cached("CAM0001", n, 3000, 10));
    }

    @Test
    public void eventCacheFetchesAWindowOutsideItsCachedRuns() {
        long n = frontDoorNow();
        // n - 600 to n holds only n - 300.
        assertEquals(List.of(n - 300), cached("CAM0001", n, 600, 10));
        // Before the cached run: only the window's own event, not those between it and the run.
        assertEquals(List.of(n - 7200), cached("CAM0001", n - 6000, 3000, 10));
        // One event asked for over the whole span leaves a gap between the runs, which holds the person event.
        assertEquals(List.of(n - 300), cached("CAM0001", n, 7500, 1));
        // n - 2000 to n - 1000 holds only n - 1800.
        assertEquals(List.of(n - 1800), cached("CAM0001", n - 1000, 1000, 10));
    }

    @Test
    public void eventCacheAnswersEachOfTwoOverlappingRetrievalsOnce() {
        long n = frontDoorNow();
        // Caches n - 2000 to n - 1000 first, so the wider window below needs data on both sides of
        // it.
        cached("CAM0001", n - 1000, 1000, 10);
        // CAM0001 now needs a newer and an older request, CAM0004 one.
        List<List<Long>> frontDoor = new ArrayList<>();
        List<List<Long>> driveway = new ArrayList<>();
        EventCache.sharedInstance().retrieveEventsUsingCache("CAM0001", n, 3 * 3600, 10, into(frontDoor));
        EventCache.sharedInstance().retrieveEventsUsingCache("CAM0004", n, 3 * 3600, 10, into(driveway));
        // Waits until both cameras have answered and Front Door has its full list.
        await(() -> driveway.size() == 1 && frontDoor.contains(List.of(n - 300, n - 1800, n - 7200)));
        // One answer, although two requests served it.
        assertEquals(1, frontDoor.size());
    }

    @Test
    public void eventCacheReportsAFailedRetrievalOnce() {
        long n = frontDoorNow();
        cached("CAM0001", n - 1000, 1000, 10);
        // Signed out, both the newer and the older request fail.
        ok(cb -> client.signOut(cb));
        List<List<Long>> answers = new ArrayList<>();
        EventCache.sharedInstance().retrieveEventsUsingCache("CAM0001", n, 3 * 3600, 10, into(answers));
        await(() -> true);
        // Two requests failed, but the failure is reported once.
        assertEquals(Collections.singletonList(null), answers);
    }
}
