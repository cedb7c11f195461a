/*
 * Hosts the per-camera settings fragment and carries out its navigation requests.
 * getDefaultFragment reads the camera id and name from the launching intent and passes them to the
 * fragment. The fragment is kept in mCurrentFragment so that results can be handed back to it. The
 * name row opens an editor activity without asking for a result. An enum setting opens a chooser
 * with startActivityForResult, and onActivityResult forwards the chosen value and setting id to
 * the fragment.
 */
package com.cydenia.vue.activity.settings.camerasettings;

import android.content.Intent;
import android.os.Bundle;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;
import com.cydenia.vue.activity.settings.camerasettings.cameraname.CameraNameActivity;
import com.cydenia.vue.activity.settings.camerasettings.enumsetting.EnumSettingActivity;
import com.cydenia.vuesdk.model.VueCamera;

public class CameraSettingsActivity extends VueBaseActivity implements CameraSettingsFragment.Listener {

  /**
   * Keys shared by the intents this screen starts and by the result intent that the enum chooser
   * returns.
   */
  public static final String EXTRA_RESULT_ENUM_VALUE = "result_enum_value";
  public static final String EXTRA_RESULT_ENUM_SETTING_ID = "result_enum_setting_id";
  public static final String EXTRA_CAMERA_ID = "camera_id";
  public static final String EXTRA_CAMERA_NAME = "camera_name";

  /**
   * Request code that onActivityResult checks to recognise the enum chooser's result.
   */
  public static final int CHOOSE_ENUM_RESULT_CODE = 123;

  private String mCameraId;
  private String mCameraName;
  /**
   * Null until getDefaultFragment runs, which is why onActivityResult checks it before use.
   */
  private CameraSettingsFragment mCurrentFragment;

  @Override
  protected VueBaseFragment getDefaultFragment() {

    // Get the cameraId from the intent.
    mCameraId = getIntent().getStringExtra(EXTRA_CAMERA_ID);
    // getStringExtra gives null for an absent extra, and that null is passed to the fragment
    // unchanged.
    mCameraName = getIntent().getStringExtra(EXTRA_CAMERA_NAME);

    mCurrentFragment = CameraSettingsFragment.createInstance(mCameraId, mCameraName);

    return mCurrentFragment;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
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
    return ActionBarConfig.BackOnlyDarkText;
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
  public void onSettingSelected(VueCamera vueCamera) {
    // do nothing for now
  }

  @Override
  public void onCameraNameSelected(String cameraId, String cameraName) {
    final Intent cameraNameIntent = new Intent();
    cameraNameIntent.setClass(CameraSettingsActivity.this, CameraNameActivity.class);
    cameraNameIntent.putExtra(EXTRA_CAMERA_NAME, cameraName);
    cameraNameIntent.putExtra(EXTRA_CAMERA_ID, cameraId);
    // Started without a result request, so a new name is not reported back to this activity.
    CameraSettingsActivity.this.startActivity(cameraNameIntent);
  }

  @Override
  public void openEnumSetting(String cameraId, String cameraName, String[] enumValues, String
    settingId) {

    final Intent enumSettingIntent = new Intent();
    enumSettingIntent.setClass(CameraSettingsActivity.this, EnumSettingActivity.class);
    enumSettingIntent.putExtra(EXTRA_CAMERA_NAME, cameraName);
    enumSettingIntent.putExtra(EXTRA_CAMERA_ID, cameraId);
    // These two keys are literal strings rather than the constants above, so the chooser must read
    // exactly "enum_values" and "setting_id".
    enumSettingIntent.putExtra("enum_values", enumValues);
    enumSettingIntent.putExtra("setting_id", settingId);

    startActivityForResult(enumSettingIntent, CHOOSE_ENUM_RESULT_CODE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Cancelled choices and results for other request codes are ignored.
    if (requestCode == CHOOSE_ENUM_RESULT_CODE && resultCode == RESULT_OK) {
      // If the value extra is missing, getIntExtra returns the default 0.
      int chosenValue = data.getIntExtra(EXTRA_RESULT_ENUM_VALUE, 0);
      String settingId = data.getStringExtra(EXTRA_RESULT_ENUM_SETTING_ID);

      if (mCurrentFragment != null) {
        mCurrentFragment.onEnumValueChosenForSetting(settingId, chosenValue);
      }
    }
  }
}
