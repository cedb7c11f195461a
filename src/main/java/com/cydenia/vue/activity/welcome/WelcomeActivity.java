package com.cydenia.vue.activity.welcome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.authentication.create.CreateAccountActivity;
import com.cydenia.vue.activity.authentication.signin.SignInActivity;
import com.cydenia.vue.pushnotifications.VueGCMRegisterService;
import com.cydenia.vue.util.SettingsUtil;

/**
 * Entry screen that waits for the server connection result, or for the fragment's timeout, and
 * then sends the user on to sign in or create an account while carrying any deep-link URL and
 * push-notification data along.
 */
public class WelcomeActivity extends VueBaseActivity implements WelcomeFragment.Listener {
    private static final String TAG = WelcomeActivity.class.getSimpleName();
    WelcomeFragment mWelcomeFragment;
    String mFromEmailUrl;
    long mNotificationTimeStamp;
    boolean mOpenedFromNotification;
    String mNotificationCameraSerial;
    /**
     * Set once a redirect has started, so a later connection notification cannot start a second
     * screen.
     */
    boolean mRedirected;

    @Override
    protected VueBaseFragment getDefaultFragment() {
        mWelcomeFragment = WelcomeFragment.createInstance();
        return mWelcomeFragment;
    }

    @Override
    protected boolean showToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if this activity was opened from a deep link url from an email
        Uri deepLinkUri = getIntent().getData();
        if (deepLinkUri != null) {
            mFromEmailUrl = deepLinkUri.toString();
        }

        // Check if this activity was opened from the push notification receiver.
        mOpenedFromNotification = getIntent().getBooleanExtra("is_from_push_notification", false);
        if (mOpenedFromNotification) {
            // Save the push notification data so it can be used after the user has signed in.
            mNotificationCameraSerial = getIntent().getStringExtra("extra_camera_serial");
            // Defaults to 0 when the notification carries no timestamp.
            mNotificationTimeStamp = getIntent().getLongExtra("extra_timestamp", 0);
        }

        // Reset on every create, so a recreated activity can redirect again.
        mRedirected = false;

        hideActionBar();

        // Start the service
        if (checkPlayServices()) {
            // Start the service that registers this application with GCM.
            Intent intent = new Intent(this, VueGCMRegisterService.class);
            startService(intent);
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        return (resultCode == ConnectionResult.SUCCESS);
    }

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    /**
     * When a deep-link URL is present, the link is handled on the sign-in screen instead.
     */
    @Override
    public void openCreateUserScreen() {
        // if opened from a deep link url, first send the user to the login screen.
        if (!TextUtils.isEmpty(mFromEmailUrl)) {
            openLoginScreen();
            return;
        }

        // Set before starting the next screen so the connection callbacks see the redirect as
        // already done.
        mRedirected = true;

        Intent createUserIntent = new Intent();
        createUserIntent.setClass(this, CreateAccountActivity.class);
        startActivity(createUserIntent);
        finish();
    }

    @Override
    public void openLoginScreen() {
        mRedirected = true;
        Intent loginIntent = new Intent();
        loginIntent.setClass(this, SignInActivity.class);

        // If opened from a deep link url pass along the url to the login activity.
        if (!TextUtils.isEmpty(mFromEmailUrl)) {
            loginIntent.putExtra("from_email_url", mFromEmailUrl);
        }
        // Check if this activity was opened from the push notification receiver.
        if (mOpenedFromNotification) {
            // Save the push notification data so it can be used after the user has signed in.
            loginIntent.putExtra("is_from_push_notification", true);
            loginIntent.putExtra("extra_camera_serial", mNotificationCameraSerial);
            loginIntent.putExtra("extra_timestamp", mNotificationTimeStamp);
        }

        startActivity(loginIntent);
        finish();
    }

    /**
     * mWelcomeFragment is only set by getDefaultFragment; this assumes the fragment was created
     * before any connection notification arrives.
     */
    @Override
    protected void onConnectToServerNotificationReceived() {
        // Cancels the fragment's timeout first, so the timer and this handler do not both
        // redirect.
        mWelcomeFragment.onConnectionResponse();

        // Immediately transition to the sign or login screen based
        // on if the user has authenticated before on this device.
        if (!mRedirected) {
            if (SettingsUtil.sharedInstance().hasUserAuthenticated()) {
                openLoginScreen();
            } else {
                openCreateUserScreen();
            }
        }
    }

    /**
     * A failed connection leads to the same redirect as a successful one; the error text is not
     * used.
     */
    @Override
    protected void onConnectToServerFailedNotificationReceived(String error) {
        mWelcomeFragment.onConnectionResponse();

        // Immediately open the login or signin workflows
        // if the app fails to connect to the server.
        if (!mRedirected) {
            if (SettingsUtil.sharedInstance().hasUserAuthenticated()) {
                openLoginScreen();
            } else {
                openCreateUserScreen();
            }
        }
    }
 }
