/*
 * Lets the user choose how the new camera connects and starts the matching flow. Ethernet goes
 * straight to the camera search, and Wi-Fi goes to the Wi-Fi setup screen. Neither choice finishes
 * this activity, so back returns here.
 */
package com.cydenia.vue.activity.cameras.addcamera;

import android.content.Intent;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.cameras.addcamera.connectcameratowifi.ConnectCameraToWifiActivity;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;

public class ChooseCameraTypeActivity extends VueBaseActivity implements ChooseCameraTypeFragment.Listener
{
	@Override
	@SuppressWarnings("unchecked") 
	protected VueBaseFragment getDefaultFragment()
	{
		return ChooseCameraTypeFragment.createInstance();
	}

	@Override
	protected boolean showToolbar()
	{
		return false;
	}
	
    /**
     * Uses the same layout as the search screen: a transparent action bar with only a back
     * control, no toolbar and no drawer.
     */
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

    @Override
    protected boolean usesDrawer()
    {
        return false;
    }

	@Override
	public void onEthernetClicked()
	{
		Intent addCameraIntent = new Intent(this, AddCameraActivity.class);
		startActivity( addCameraIntent );
	}

	@Override
	public void onWifiClicked()
	{
		Intent connectCameraToWifiIntent = new Intent(this, ConnectCameraToWifiActivity.class);
		startActivity( connectCameraToWifiIntent );
	}
}
