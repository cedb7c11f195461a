/*
 * Hosts ConnectCameraToWifiFragment as the first step of Wi-Fi camera setup. It relays the
 * fragment's Listener events and routes back presses and the system Wi-Fi picker's result to it.
 * Continue moves on to AddWifiCameraActivity and closes this screen; cancel just closes it.
 */
package com.cydenia.vue.activity.cameras.addcamera.connectcameratowifi;

import android.content.Intent;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.cameras.addcamera.AddWifiCameraActivity;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;

public class ConnectCameraToWifiActivity extends VueBaseActivity implements ConnectCameraToWifiFragment.Listener
{
    private static final int CONNECT_TO_WIFI_REQUEST_CODE = 15;

    /**
     * Kept from getDefaultFragment so back presses and activity results can reach the fragment.
     * onBackPressed expects it to have been set.
     */
    ConnectCameraToWifiFragment mConnectCameraToWifiFragment;

    @Override
    protected boolean showToolbar() {
        return false;
    }

    @Override
    protected boolean transparentOverlayActionBar() {
        return true;
    }

    @Override
    protected VueBaseFragment getDefaultFragment() {
        mConnectCameraToWifiFragment = ConnectCameraToWifiFragment.createInstance();
        return mConnectCameraToWifiFragment;
    }

    @Override
    protected ActionBarConfig getDefaultActionBarConfig() {
        return ActionBarConfig.BackOnly;
    }

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    @Override
    public int getDrawerItemForActivity() {
        return VueDrawerHelper.DRAWER_ITEM_ADD_CAMERA;
    }

    @Override
    public void onCancelled()
    {
        finish();
    }

    @Override
    public void onContinueClicked()
    {
        Intent intent = new Intent(this, AddWifiCameraActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onOpenWifiSettings() {
        // Opens the system Wi-Fi picker. The request code lets onActivityResult recognise the
        // picker's answer among other results.
        startActivityForResult(new Intent( "android.net.wifi.PICK_WIFI_NETWORK" ), CONNECT_TO_WIFI_REQUEST_CODE);
    }

    @Override
    public void onBackPressed()
    {
        // The fragment consumes the press while its QR code overlay is visible. Only when it does
        // not does the activity navigate back.
        if (!mConnectCameraToWifiFragment.onBackPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful return from the picker re-reads the connection here. The fragment's
        // onResume also reads it whenever this activity returns to the front.
        if (requestCode == CONNECT_TO_WIFI_REQUEST_CODE && resultCode == RESULT_OK && mConnectCameraToWifiFragment != null)
        {
            mConnectCameraToWifiFragment.onReturnedFromWifiConnection();
        }
    }
}
