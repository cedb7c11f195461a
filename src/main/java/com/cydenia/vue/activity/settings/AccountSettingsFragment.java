/*
 * Shows the account rows (the signed-in username with a logout action, the camera count and the
 * app version) and runs the logout sequence. onCreateView finds and fills the rows. onAttach takes
 * the host as a Listener and registers with the shared bus, and onDetach undoes both. Logout
 * chains three asynchronous client calls: clear notification tokens, then sign out, then
 * uninitialize the client. Each callback is tracked with addVueCallback and removes itself once it
 * fires. The camera count is read from the camera cache when the view is built and is later
 * decremented in place on each camera-deleted bus notification.
 */
package com.cydenia.vue.activity.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.busnotifications.CameraDeletedNotification;
import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.cache.CameraThumbCache;
import com.cydenia.vue.cache.EventCache;
import com.cydenia.vue.cache.ThumbnailCache;
import com.cydenia.vue.cache.ThumbnailImageCache;
import com.cydenia.vue.ui.TextValueSettingItem;
import com.cydenia.vue.util.BusNotificationUtils;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vue.util.VueSaveBitmapUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;

public class AccountSettingsFragment extends VueBaseFragment {

  private final static String TAG = AccountSettingsFragment.class.getSimpleName();

  private TextValueSettingItem mEmailSettingLayout;
  private TextValueSettingItem mCamerasSettingLayout;
  private TextValueSettingItem mAboutSettingLayout;
  private Listener mListener;
  /**
   * Keeps register and unregister paired, so a repeated onAttach does not register twice and
   * onDetach never unregisters an object that was not registered.
   */
  private boolean mBusRegistered;

  public static AccountSettingsFragment createInstance() {
    return new AccountSettingsFragment();
  }

  @Override
  protected String getDisplayTitle() {
    return getString(R.string.account_settings_title);
  }

  @Override
  protected int getLayoutResourceId() {
    return R.layout.fragment_account_settings;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The base class inflates getLayoutResourceId; if it returns no view, the row fields stay
    // unset and updateUI is skipped, since updateUI writes to every row.
    View view = super.onCreateView(inflater, container, savedInstanceState);

    if (view != null) {
      mEmailSettingLayout = view.findViewById(R.id.email_setting_layout);
      mEmailSettingLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onEmailSettingClicked();
        }
      });

      mCamerasSettingLayout = view.findViewById(R.id.camera_setting_layout);
      mCamerasSettingLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onCameraSettingClicked();
        }
      });

      mAboutSettingLayout = view.findViewById(R.id.about_setting_layout);

      updateUI();
    }
    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // A host that does not implement Listener leaves mListener null, and the navigation calls on
    // it are then skipped.
    if (context instanceof Listener) {
      mListener = (Listener) context;
    }

    if (!mBusRegistered) {
      mBusRegistered = true;
      BusNotificationUtils.sharedInstance().register(this);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Cleared so that a logout finishing after detach finds no listener and does not start the
    // sign-in screen from a host that is gone.
    mListener = null;
    if (mBusRegistered) {
      BusNotificationUtils.sharedInstance().unregister(this);
      mBusRegistered = false;
    }
  }

  private void updateUI() {
    // The email row uses the last entered username as its name and the logout text as its value,
    // so tapping it logs out rather than editing anything.
    mEmailSettingLayout.setName(SettingsUtil.sharedInstance().getLastEnteredUsername());
    mEmailSettingLayout.setValue(getString(R.string.logout));

    // Shows the cache's count when the view is built, e.g. 3 cameras shows "3"; later deletions
    // change this text directly and do not re-read the cache.
    mCamerasSettingLayout.setValue(Integer.toString(CameraCache.sharedInstance().getCameraCount()));
    mCamerasSettingLayout.setName(getString(R.string.cameras));

    mAboutSettingLayout.setName(getString(R.string.about));
    try {
      PackageInfo packageInfo =
        getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      String version = packageInfo.versionName;

      // app_version is a format pattern that receives versionName; on NameNotFoundException the
      // about row keeps only its name.
      mAboutSettingLayout.setValue(String.format(getString(R.string.app_version), version));

    } catch (PackageManager.NameNotFoundException nex) {
      Log.e(TAG, "error retrieving package name to get app version number: " + nex.getMessage());
    }
  }

  private void onEmailSettingClicked() {

    // The progress bar stays up through token clearing and sign-out and is hidden only in the
    // sign-out callback.
    getVueActivity().showProgressBar();

    // Stored credentials are blanked before any network call, so they are gone even if every later
    // step fails.
    SettingsUtil.sharedInstance().saveLastUserCredentials("", "");

    // Defined first but run second, once clearTokenCallback finishes, whichever way it ends.
    final VueCallback<VueResponse> signOutCallback = new VueCallback<VueResponse>() {
      @Override
      public void onSuccessAction(VueResponse vueResponse) {
        // Each callback removes itself from what was registered with addVueCallback as soon as it
        // fires.
        removeVueCallback(this);

        getVueActivity().hideProgressBar();

        // Set on every logout path, whether token clearing and sign-out succeeded or not.
        SettingsUtil.sharedInstance().setNeedsSendPushToken(true);

        // All camera, event and thumbnail caches and the saved bitmaps are wiped, so nothing
        // cached for this account remains for the next sign-in.
        CameraCache.sharedInstance().clearCache();
        VueSaveBitmapUtil.sharedInstance().clearSavedBitmaps();
        EventCache.sharedInstance().clearCache();
        ThumbnailImageCache.sharedInstance().clearCache();
        ThumbnailCache.sharedInstance().clearCache();
        CameraThumbCache.sharedInstance().clearCache();

        // The listener is told only after uninitialize returns; a failure is logged and then
        // handled as a success, so the move to sign-in still happens.
        VueClient.sharedInstance().uninitialize(new VueCallback<VueResponse>() {
          @Override
          protected void onSuccessAction(VueResponse response) {
            // mListener is null after onDetach, and then the local logout completes without
            // navigating.
            if (mListener != null) {
              mListener.onLoggedOut();
            }
          }

          @Override
          protected void onFailedAction(VueErrorResponse errorResponse) {
            Log.e(TAG, "Uninitialize VueClient failed with error: " + errorResponse.errorMessage);
            onSuccessAction(null);
          }
        });
      }

      @Override
      public void onFailedAction(VueErrorResponse errorResponse) {

        removeVueCallback(this);

        Log.e(TAG, "Signout error: " + errorResponse.errorMessage);
        // A server sign-out failure still logs out locally, clearing the caches and the client as
        // a successful one does.
        onSuccessAction(null);
      }
    };

    // Runs first, and both of its outcomes go on to sign-out, so a token error never stops the
    // logout.
    VueCallback<VueResponse> clearTokenCallback = new VueCallback<VueResponse>() {
      @Override
      protected void onSuccessAction(VueResponse vueResponse) {

        Log.i(TAG, "clear Notification Token Success");
        removeVueCallback(this);
        // Only success blanks the stored token; the failure branch leaves it but still clears the
        // remove-pending flag.
        SettingsUtil.sharedInstance().setLastPushToken("");
        SettingsUtil.sharedInstance().setNeedsRemoveLastPushToken(false);

        addVueCallback(signOutCallback);
        VueClient.sharedInstance().signOut(signOutCallback);
      }

      @Override
      protected void onFailedAction(VueErrorResponse errorResponse) {

        Log.i(TAG, "clear Notification Token Failed");
        removeVueCallback(this);
        SettingsUtil.sharedInstance().setNeedsRemoveLastPushToken(false);

        addVueCallback(signOutCallback);
        VueClient.sharedInstance().signOut(signOutCallback);
      }
    };
    addVueCallback(clearTokenCallback);
    VueClient.sharedInstance().clearNotificationTokens(clearTokenCallback);
  }

  private void onCameraSettingClicked() {

    if (mListener != null) {

      mListener.onCameraSettingClicked();
    }
  }

  @Subscribe
  public void onCameraDeletedNotification(CameraDeletedNotification cameraDeletedNotification) {
    // Skipped before the view is built or while the row text is empty; the count is parsed back
    // from the text shown.
    if (mCamerasSettingLayout != null && !TextUtils.isEmpty(mCamerasSettingLayout.getValue())) {
      String oldValue = mCamerasSettingLayout.getValue();
      // Text that fails to parse counts as 0.
      int oldValueInt = 0;
      try {
        oldValueInt = Integer.parseInt(oldValue);
      } catch (NumberFormatException nex) {
        Log.e(TAG, "NumberFormatException : " + nex.getMessage());
      }

      // One camera per notification, e.g. "3" becomes "2".
      mCamerasSettingLayout.setValue(Integer.toString(oldValueInt - 1));
    }
  }

  /**
   * Implemented by the host activity; onAttach casts its context to this type.
   */
  public interface Listener {

    void onLoggedOut();

    void onCameraSettingClicked();
  }
}
