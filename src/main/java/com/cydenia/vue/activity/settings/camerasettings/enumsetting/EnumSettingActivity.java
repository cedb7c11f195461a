/*
 * Shows the values of one enumerated camera setting and returns the user's choice to whoever
 * started it. getDefaultFragment reads the camera id, camera name, value array and setting id from
 * the launching intent, keeps them in fields and passes them into the fragment's arguments. When
 * the fragment reports a choice through its Listener, the activity sets an OK result holding the
 * chosen index and the setting id, then finishes.
 */
package com.cydenia.vue.activity.settings.camerasettings.enumsetting;

import android.content.Intent;
import android.os.Bundle;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;

/*
 * Activity for an enumerated camera setting
 */

public class EnumSettingActivity extends VueBaseActivity implements EnumSettingFragment.Listener {

    /**
     * Intent keys the launching code must use for the four inputs read in getDefaultFragment.
     */
    public static final String EXTRA_ENUM_VALUES = "enum_values";
    public static final String EXTRA_CAMERA_ID = "camera_id";
    public static final String EXTRA_CAMERA_NAME = "camera_name";
    public static final String EXTRA_SETTING_ID = "setting_id";

    private String mCameraId;
    private String mCameraName;
    private String[] mEnumValues;
    private String mSettingId;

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
        // mSettingId is stored because onSettingChosen echoes it back in the result; if the extra
        // is absent it stays null.
        mCameraId = getIntent().getStringExtra(EXTRA_CAMERA_ID);
        mCameraName = getIntent().getStringExtra(EXTRA_CAMERA_NAME);
        // getStringArrayExtra gives null when the extra is missing, and that null array is passed
        // on to the fragment.
        mEnumValues = getIntent().getStringArrayExtra(EXTRA_ENUM_VALUES);
        mSettingId = getIntent().getStringExtra(EXTRA_SETTING_ID);

        return EnumSettingFragment.createInstance(mCameraId, mCameraName, mEnumValues, mSettingId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSettingChosen(int valueIndex) {
        Intent resultIntent = new Intent();
        // The result is the position in the value array this activity was given, not the value
        // string, so the caller maps it back with its own array: for values {"Off","On"}, choosing
        // "On" returns 1.
        resultIntent.putExtra("result_enum_value", valueIndex);
        resultIntent.putExtra("result_enum_setting_id", mSettingId);
        // RESULT_OK is set only on this path; leaving with Back sets no result here.
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
