/*
 * Reuses the camera search flow with the Wi-Fi search fragment and adds the dialog callbacks: try
 * again moves to Wi-Fi setup, and cancel closes the screen.
 */
package com.cydenia.vue.activity.cameras.addcamera;

import android.content.Intent;

import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.cameras.addcamera.connectcameratowifi.ConnectCameraToWifiActivity;

public class AddWifiCameraActivity extends AddCameraActivity implements AddWifiCameraFragment.WifiListener
{
	@SuppressWarnings("unchecked")
	@Override
	protected VueBaseFragment getDefaultFragment()
	{
		return AddWifiCameraFragment.createInstance();
	}

	@Override
	protected boolean usesDrawer()
	{
		return false;
	}

	@Override
	public void onTryAgainClicked()
	{
		Intent connectCameraToWifiIntent = new Intent();
		connectCameraToWifiIntent.setClass(this, ConnectCameraToWifiActivity.class);
		startActivity(connectCameraToWifiIntent);
		// Finishing removes this screen, so back from Wi-Fi setup skips it.
		finish();
	}

	@Override
	public void onCancelClicked()
	{
		finish();
	}
}
