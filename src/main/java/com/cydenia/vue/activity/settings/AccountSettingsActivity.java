/*
 * Hosts the account settings screen and turns its fragment's Listener callbacks into navigation.
 * The base activity shows the fragment from getDefaultFragment with a toolbar, a back-only
 * dark-text action bar and no drawer. A logout restarts the app at the sign-in screen, and a tap
 * on the cameras row opens the camera selection screen.
 */
package com.cydenia.vue.activity.settings;

import android.content.Intent;
import android.os.Bundle;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.authentication.signin.SignInActivity;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;
import com.cydenia.vue.activity.settings.selectcamera.SelectCameraActivity;

public class AccountSettingsActivity extends VueBaseActivity implements AccountSettingsFragment.Listener {

  @Override
  protected VueBaseFragment getDefaultFragment() {
    return AccountSettingsFragment.createInstance();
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
  public void onLoggedOut() {
    Intent signInIntent = new Intent();
    signInIntent.setClass(AccountSettingsActivity.this, SignInActivity.class);
    // NEW_TASK together with CLEAR_TASK discards every activity in the current task, this one
    // included, so Back from sign-in cannot return to the signed-out account's settings.
    signInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    AccountSettingsActivity.this.startActivity(signInIntent);
  }

  @Override
  public void onCameraSettingClicked() {
    final Intent selectCameraIntent = new Intent();
    selectCameraIntent.setClass(AccountSettingsActivity.this, SelectCameraActivity.class);
    // Started as a plain activity, not for a result, so nothing comes back here.
    AccountSettingsActivity.this.startActivity(selectCameraIntent);
  }
}
