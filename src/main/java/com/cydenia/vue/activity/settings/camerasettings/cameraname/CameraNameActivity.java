/*
 * Builds CameraNameFragment from the camera id and name extras and acts as its listener, finishing
 * once the rename has succeeded. It has no drawer but still reports the account item as its drawer
 * item.
 */
package com.cydenia.vue.activity.settings.camerasettings.cameraname;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;

/**
 * Renames one camera and returns to its settings.
 */
public class CameraNameActivity extends VueBaseActivity implements CameraNameFragment.Listener
{
	public static final String EXTRA_CAMERA_ID = "camera_id";
	public static final String EXTRA_CAMERA_NAME = "camera_name";

	@Override
	protected VueBaseFragment getDefaultFragment()
	{
		// Missing extras pass null into the fragment's arguments.
		String cameraId = getIntent().getStringExtra(EXTRA_CAMERA_ID);
		String cameraName = getIntent().getStringExtra(EXTRA_CAMERA_NAME);

		return CameraNameFragment.createInstance(cameraId, cameraName);
	}

	@Override
	protected ActionBarConfig getDefaultActionBarConfig()
	{
		return ActionBarConfig.BackOnlyDarkText;
	}

	@Override
	public int getDrawerItemForActivity()
	{
		return VueDrawerHelper.DRAWER_ITEM_ACCOUNT;
	}

	@Override
	protected boolean usesDrawer()
	{
		return false;
	}

	@Override
	public void onCameraRenamed()
	{
		// By this call the fragment has already cached and posted the new name.
		finish();
	}
}
