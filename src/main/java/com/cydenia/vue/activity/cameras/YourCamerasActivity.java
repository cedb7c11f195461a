/*
 * Hosts the camera list screen and turns camera selections from its fragment into live view
 * launches. Intent extras feed two paths: getDefaultFragment hands the auto-open camera id and
 * name to the fragment, and onCreate records whether the screen came from a push notification,
 * along with that camera's id and timestamp. onCameraClicked uses the notification state once: the
 * first click on the matching camera streams from the notification time, and every later click
 * opens live view with the fragment's wake flag.
 */
package com.cydenia.vue.activity.cameras;

import android.content.Intent;
import android.os.Bundle;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;
import com.cydenia.vue.activity.liveview.LiveViewActivity;
import com.cydenia.vuesdk.model.VueCamera;

public class YourCamerasActivity extends VueBaseActivity implements YourCamerasFragment.Listener
{
    public static final String EXTRA_AUTO_OPEN_CAMERA_ID = "auto_open_camera_id";
    public static final String EXTRA_AUTO_OPEN_CAMERA_NAME = "auto_open_camera_name";

    /**
     * Set in onCreate and cleared after the first matching click, so the notification path runs at
     * most once per activity instance.
     */
    boolean mOpenedFromNotification;
    /**
     * Stays 0 when the intent carries no timestamp extra.
     */
    long mNotificationTimeStamp;
    /**
     * Read from the same extra as the auto-open camera id, so the notification names its camera
     * through that key.
     */
    String mNotificationCameraSerial;

    @Override
    protected VueBaseFragment getDefaultFragment()
    {
        final String autoOpenCameraId = getIntent().getStringExtra( EXTRA_AUTO_OPEN_CAMERA_ID );
        final String autoOpenCameraName = getIntent().getStringExtra( EXTRA_AUTO_OPEN_CAMERA_NAME );
        // Either value is null when its extra is absent.
        return YourCamerasFragment.createInstance( autoOpenCameraId, autoOpenCameraName );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOpenedFromNotification = getIntent().getBooleanExtra("is_from_push_notification", false);
        if(mOpenedFromNotification) {
            mNotificationCameraSerial = getIntent().getStringExtra(EXTRA_AUTO_OPEN_CAMERA_ID);
            mNotificationTimeStamp = getIntent().getLongExtra("extra_timestamp", 0);
        }
    }

    @Override
    protected boolean showToolbar()
    {
        return true;
    }

    @Override
    protected boolean transparentOverlayActionBar()
    {
        return false;
    }

    @Override
    protected ActionBarConfig getDefaultActionBarConfig()
    {
        return ActionBarConfig.DrawerOnly;
    }

    @Override
    public int getDrawerItemForActivity()
    {
        return VueDrawerHelper.DRAWER_ITEM_YOUR_CAMERAS;
    }

    /**
     * Passes the notification timestamp as the stream start time and sends no wake_camera extra.
     */
    private void openLiveViewFromNotification(VueCamera camera){
        Intent liveViewIntent = new Intent();
        liveViewIntent.setClass(YourCamerasActivity.this, LiveViewActivity.class);
        liveViewIntent.putExtra("is_from_push_notification", true);
        liveViewIntent.putExtra("camera_name", camera.name);
        liveViewIntent.putExtra("camera_id", camera.identifier);
        liveViewIntent.putExtra("stream_from_time", mNotificationTimeStamp);
        startActivity(liveViewIntent);
    }

    @Override
    public void onCameraClicked(VueCamera camera, boolean shouldWakeCamera )
    {
        // Only the notification's camera, the first time it is opened, streams from the
        // notification's time, without a wake flag; other clicks open live view as usual.
        if(mOpenedFromNotification && camera.identifier.equals(mNotificationCameraSerial)) {
            // The flag is cleared before launching, so a later click on the same camera after
            // returning takes the normal path.
            mOpenedFromNotification = false;
            openLiveViewFromNotification(camera);
        }
        else
        {
            Intent liveViewIntent = new Intent();
            liveViewIntent.setClass(YourCamerasActivity.this, LiveViewActivity.class);
            liveViewIntent.putExtra("camera_id", camera.identifier);
            liveViewIntent.putExtra("camera_name", camera.name);
            // Whether to wake the camera is decided by the fragment and passed through unchanged.
            liveViewIntent.putExtra("wake_camera", shouldWakeCamera);
            startActivity(liveViewIntent);
        }
    }

    @Override
    public void onNoCamerasFound()
    {
        // With no cameras listed, the screen goes straight to the add-camera flow.
        onAddCameraClicked();
    }
}
