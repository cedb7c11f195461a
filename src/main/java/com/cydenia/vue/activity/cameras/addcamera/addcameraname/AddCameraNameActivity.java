/*
 * Hosts the step where a new camera is named. The intent's name, serial number and auth key extras
 * go to AddCameraNameFragment, which reports back through its Listener. A successful provisioning
 * opens YourCamerasActivity and asks it to open the new camera; a failure just closes this screen.
 */
package com.cydenia.vue.activity.cameras.addcamera.addcameraname;

import android.content.Intent;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.cameras.YourCamerasActivity;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;

public class AddCameraNameActivity extends VueBaseActivity implements AddCameraNameFragment.Listener
{
    /**
     * The launcher must fill these extras. A missing extra reaches the fragment as null, and the
     * fragment's argument reads turn it into "".
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_SERIAL_NUMBER = "serial_number";
    public static final String EXTRA_AUTH_KEY = "auth_key";

    @Override
    protected VueBaseFragment getDefaultFragment()
    {
        String name = getIntent().getStringExtra(EXTRA_NAME);
        String serialNumber = getIntent().getStringExtra(EXTRA_SERIAL_NUMBER);
        String authKey = getIntent().getStringExtra(EXTRA_AUTH_KEY);

        return AddCameraNameFragment.createInstance(name, serialNumber, authKey);
    }

    @Override
    protected boolean showToolbar()
    {
        return false;
    }

    @Override
    protected boolean transparentOverlayActionBar()
    {
        return true;
    }

    @Override
    protected ActionBarConfig getDefaultActionBarConfig()
    {
        return ActionBarConfig.BackOnly;
    }

    @Override
    public int getDrawerItemForActivity() {
        return VueDrawerHelper.DRAWER_ITEM_ADD_CAMERA;
    }

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    /**
     * CLEAR_TOP with NEW_TASK brings the camera list forward and removes activities above an
     * existing copy of it, and finish() drops this screen. The id received here is the serial
     * number passed by the fragment.
     */
    public void onCameraProvisionSuccessful(String name, String id)
    {
        Intent intent = new Intent();
        intent.setClass(this, YourCamerasActivity.class);
        intent.putExtra("auto_open_camera_name", name);
        intent.putExtra("auto_open_camera_id", id);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void onCameraProvisionFailed()
    {
        finish();
    }
}
