/*
 * Shows the activity list screen for one camera. It reads the camera id and name from the
 * launching intent and passes them into the list fragment. When the fragment reports a tap on a
 * motion item, it opens live view for that item's camera, starting the stream at the item's start
 * time.
 */
package com.cydenia.vue.activity.activitylist;

import android.content.Intent;
import android.os.Build;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;
import com.cydenia.vue.activity.liveview.LiveViewActivity;
import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vuesdk.model.VueCamera;

public class ActivityListActivity extends VueBaseActivity implements ActivityListFragment.Listener {

    public static final String EXTRA_CAMERA_ID = "camera_id";
    public static final String EXTRA_CAMERA_NAME = "camera_name";

    private String mCameraId;
    private String mCameraName;

    @Override
    protected VueBaseFragment getDefaultFragment() {
        // Both extras are saved into fields while the fragment is being built; either is null if
        // the launcher did not supply it.
        mCameraId = this.getIntent().getStringExtra(EXTRA_CAMERA_ID);
        mCameraName = this.getIntent().getStringExtra(EXTRA_CAMERA_NAME);
        return ActivityListFragment.createInstance(mCameraId, mCameraName);
    }

    @Override
    protected boolean showToolbar() {
        return true;
    }

    @Override
    protected boolean transparentOverlayActionBar() {
        return false;
    }

    @Override
    protected ActionBarConfig getDefaultActionBarConfig() {
        // On Lollipop and later, when this screen is not the task root, the bar shows only a back
        // arrow; otherwise it shows the drawer.
        return (!this.isTaskRoot() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? ActionBarConfig.BackOnlyDarkText : ActionBarConfig.DrawerOnly;
    }

    @Override
    public int getDrawerItemForActivity() {
        return VueDrawerHelper.DRAWER_ITEM_ACTIVITY;
    }

    @Override
    public void onMotionEventItemClicked(P2PActivity activity) {
        Intent liveViewIntent = new Intent();
        liveViewIntent.setClass(this, LiveViewActivity.class);
        liveViewIntent.putExtra("camera_id", activity.cameraId);

        // The camera name comes from the cache, so a camera that is not cached sends a null name
        // extra.
        VueCamera camera = CameraCache.sharedInstance().getCameraForId(activity.cameraId);

        liveViewIntent.putExtra("camera_name", camera != null ? camera.name : null);
        liveViewIntent.putExtra("stream_from_time", activity.startTime);
        // CLEAR_TOP finishes any activities above an existing live view in the task, instead of
        // stacking a second live view on top.
        liveViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(liveViewIntent);
    }
}
