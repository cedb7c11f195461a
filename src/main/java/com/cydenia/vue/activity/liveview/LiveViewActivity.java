/*
 * Hosts the live view fragment for a single camera, configured entirely from intent extras, with a
 * back-and-settings toolbar and no navigation drawer. The camera id and name it reads are reused
 * for the settings screen and passed on when the fragment's cloud button opens the activity list.
 */
package com.cydenia.vue.activity.liveview;

import android.content.Intent;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.activitylist.ActivityListActivity;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;

public class LiveViewActivity extends VueBaseActivity implements LiveViewFragment.Listener {

    private static final String TAG = LiveViewActivity.class.getSimpleName();

    public static final String EXTRA_CAMERA_ID = "camera_id";
    public static final String EXTRA_CAMERA_NAME = "camera_name";
    public static final String EXTRA_STREAM_FROM_TIME = "stream_from_time";
    public static final String EXTRA_WAKE_CAMERA = "wake_camera";

    LiveViewFragment mLiveViewFragment;
    private String mCameraId;
    private String mCameraName;
    private long mStreamFromTime;

    @Override
    protected VueBaseFragment getDefaultFragment() {
        // Missing extras come back as null for the strings, 0 for the start time and false for
        // waking; these fields are set only here, so the settings getters return null until this
        // has run.
        mCameraId = getIntent().getStringExtra(EXTRA_CAMERA_ID);
        mCameraName = getIntent().getStringExtra(EXTRA_CAMERA_NAME);
        mStreamFromTime = getIntent().getLongExtra(EXTRA_STREAM_FROM_TIME, 0);
        boolean wakeCamera = getIntent().getBooleanExtra(EXTRA_WAKE_CAMERA, false);
        mLiveViewFragment = LiveViewFragment.createInstance(mCameraId, mCameraName, mStreamFromTime, wakeCamera);
        return mLiveViewFragment;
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
        return ActionBarConfig.BackAndSettings;
    }

    /**
     * Marks the cameras entry as this screen's own, though usesDrawer disables the drawer here.
     */
    @Override
    public int getDrawerItemForActivity() {
        return VueDrawerHelper.DRAWER_ITEM_YOUR_CAMERAS;
    }

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    @Override
    protected String getCameraIdForSettings() {
        return mCameraId;
    }

    @Override
    protected String getCameraNameForSettings() {
        return mCameraName;
    }

    @Override
    public void onCloudButtonClicked(String cameraId, String cameraName) {
        // Open the activity list for this camera
        Intent activityListIntent = new Intent();
        activityListIntent.setClass(LiveViewActivity.this, ActivityListActivity.class);
        // The values go out under this class's own key strings, "camera_id" and "camera_name", so
        // the receiving activity reads the same keys.
        activityListIntent.putExtra(EXTRA_CAMERA_ID, cameraId);
        activityListIntent.putExtra(EXTRA_CAMERA_NAME, cameraName);
        startActivity(activityListIntent);
    }
}
