/*
 * Hosts the camera picker fragment and, when a camera is chosen, opens the camera settings screen
 * for it. It uses a back-only toolbar with dark text and no drawer. onCameraSelected passes the
 * camera's identifier and name as extras and starts the settings activity without asking for a
 * result.
 */
package com.cydenia.vue.activity.settings.selectcamera;

import android.content.Intent;
import android.os.Bundle;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;
import com.cydenia.vue.activity.settings.camerasettings.CameraSettingsActivity;
import com.cydenia.vuesdk.model.VueCamera;

/**
 * Activity for selecting a camera to modify settings of
 */

public class SelectCameraActivity extends VueBaseActivity implements SelectCameraFragment.Listener {
    @Override
    protected boolean showToolbar() {
        return true;
    }

    @Override
    protected boolean transparentOverlayActionBar() {
        return false;
    }

    @Override
    protected VueBaseActivity.ActionBarConfig getDefaultActionBarConfig() {
        return VueBaseActivity.ActionBarConfig.BackOnlyDarkText;
    }

    @Override
    public int getDrawerItemForActivity() {
        return VueDrawerHelper.DRAWER_ITEM_ACCOUNT;
    }

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    @Override
    protected VueBaseFragment getDefaultFragment() {
        return SelectCameraFragment.createInstance();
    }

    @Override
    public void onCameraSelected(VueCamera camera) {
        Intent cameraSettingsIntent = new Intent();
        cameraSettingsIntent.setClass(this, CameraSettingsActivity.class);
        // The extra keys are literal strings, so any change must be matched wherever these keys
        // are read.
        cameraSettingsIntent.putExtra("camera_id", camera.identifier);
        cameraSettingsIntent.putExtra("camera_name", camera.name);

        // Started with plain startActivity, so this picker stays underneath and reappears on Back.
        startActivity(cameraSettingsIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
