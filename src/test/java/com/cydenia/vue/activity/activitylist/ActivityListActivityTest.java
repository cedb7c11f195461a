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
import com.cydenia.vue.ui.ActivitySliderView;
import com.cydenia.vue.ui.LoadMoreAtEndRecyclerView;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.CloudServerRule;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.model.response.GetCamerasResponse;
import com.cydenia.vuesdk.model.response.GetEventsResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Instant;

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
        SettingsUtil.sharedInstance().setDebugServer(cloud.hostPort());
        client = cloud.client();
        ok(cb -> client.signIn(USER, PASSWORD, cb));
        // The camera list has filled the camera cache before the drawer leads here.
        GetCamerasResponse cameras = ok(cb -> client.getCameras(cb));
        CameraCache.sharedInstance().addCameras(cameras.data.cameras);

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
            String row = Screens.text(list.getChildAt(i));
            rows.append(row.substring(row.indexOf('\n') + 1).replace('\n', ' ')).append("| ");
        }
        return rows.toString();
    }

    @Test
    public void groupsAllCamerasEventsNewestFirstWithThumbnails() {
        // CAM0004's motion_pir shows as motion; the lone trigger that ends a camera's events forms no activity.
        assertEquals("Motion Front Door | Motion Driveway | Person Front Door | Camera online Garage | ", rows());
        await(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.thumb_image_view)).getDrawable() != null);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextWeek() {
        list.setSelection(5);
        await(() -> list.getAdapter().getCount() == 7);
        list.setSelection(6);
        await(() -> list.getLastVisiblePosition() == 6);
        assertEquals("Camera online Garage | Camera offline Backyard | Motion Backyard Person Backyard | Camera online Backyard | ", rows());
    }

    @Test
    public void tappingARowOpensLiveViewAtItsTime() {
        GetEventsResponse newest = ok(cb -> client.getEvents("CAM0001", 0, 0, 1, 0, cb));
        list.getChildAt(0).performClick();

        Intent liveView = Screens.started(LiveViewActivity.class);
        assertEquals("CAM0001", liveView.getStringExtra("camera_id"));
        assertEquals("Front Door", liveView.getStringExtra("camera_name"));
        assertEquals(newest.data.events.get(0).utcTime, liveView.getLongExtra("stream_from_time", 0));
    }

    @Test
    public void sliderCursorScrollsTheListToTheOldestRow() {
        ActivitySliderView slider = screen.get().findViewById(R.id.activity_slider);
        slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
        // Between the oldest row's newer event (4 h ago) and its centre: that row holds the time.
        float y = slider.getYPositionFromTime(Instant.now().getEpochSecond() - 4 * 3600 - 60);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, action == MotionEvent.ACTION_DOWN ? 1 : 1 + y, 0));
        }
        await(() -> list.getLastVisiblePosition() == 5);
    }

    @Test
    public void pullingDownRefreshesTheListOnceItHasLoaded() {
        Object before = list.getAdapter();
        View swipe = screen.get().findViewById(R.id.swipe_refresh_container);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? 10 : 300, 0));
        }
        await(() -> list.getAdapter() != before && list.getChildCount() > 0);
        assertEquals("Motion Front Door | Motion Driveway | Person Front Door | Camera online Garage | ", rows());
    }
}
