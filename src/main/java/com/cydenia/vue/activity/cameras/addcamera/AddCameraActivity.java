/*
 * Hosts the camera search screen and turns its listener callbacks into navigation. Picking a
 * discovered camera opens the naming screen with that camera's details, and the Wi-Fi callback
 * opens the Wi-Fi setup screen. The screen has only a transparent action bar with a back control,
 * and no toolbar or drawer.
 */
package com.cydenia.vue.activity.cameras.addcamera;

import android.content.Intent;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.cameras.addcamera.addcameraname.AddCameraNameActivity;
import com.cydenia.vue.activity.cameras.addcamera.connectcameratowifi.ConnectCameraToWifiActivity;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;

public class AddCameraActivity extends VueBaseActivity implements AddCameraFragment.Listener
{
	@Override
	@SuppressWarnings("unchecked")
	protected VueBaseFragment getDefaultFragment()
	{
		return AddCameraFragment.createInstance();
	}

	@Override
	protected boolean showToolbar()
	{
		return false;
	}

	protected boolean transparentOverlayActionBar()
	{
		return true;
	}

	protected ActionBarConfig getDefaultActionBarConfig()
	{
		return ActionBarConfig.BackOnly;
	}

	@Override
	public int getDrawerItemForActivity()
	{
		return VueDrawerHelper.DRAWER_ITEM_ADD_CAMERA;
	}


	/**
	 * Passes the selected camera to the naming screen under the extras keys name, serial_number
	 * and auth_key, so that screen must read the same keys. This activity is not finished, so back
	 * returns to the search.
	 */
	@Override
	public void onCameraSelected( String name, String serialNumber, String authKey )
	{
		Intent addCameraNameIntent = new Intent();
		addCameraNameIntent.setClass( this, AddCameraNameActivity.class );
		addCameraNameIntent.putExtra( "name", name );
		addCameraNameIntent.putExtra( "serial_number", serialNumber );
		addCameraNameIntent.putExtra( "auth_key", authKey );
		startActivity( addCameraNameIntent );
	}

	@Override
	public void onConnectToWifiClicked()
	{
		Intent connectCameraToWifiIntent = new Intent();
		connectCameraToWifiIntent.setClass( this, ConnectCameraToWifiActivity.class );
		startActivity( connectCameraToWifiIntent );
	}

	@Override
	protected boolean usesDrawer()
	{
		return false;
	}
}
