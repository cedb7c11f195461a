/*
 * Shows the sign-in screen as a full-screen activity with no toolbar or drawer, and passes the
 * fragment any email link URL found in the launching intent. It answers the fragment's Listener
 * callbacks by opening the account creation, camera list, forgot-password or reset-password
 * screens. Push-notification extras read in onCreate are kept in fields and are sent on to the
 * camera list only once sign-in succeeds.
 */
package com.cydenia.vue.activity.authentication.signin;

import android.content.Intent;
import android.os.Bundle;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.authentication.create.CreateAccountActivity;
import com.cydenia.vue.activity.authentication.passwordreset.ForgotPasswordActivity;
import com.cydenia.vue.activity.authentication.passwordreset.ResetPasswordActivity;
import com.cydenia.vue.activity.cameras.YourCamerasActivity;

public class SignInActivity extends VueBaseActivity implements SignInFragment.Listener {

    private static final String TAG = SignInActivity.class.getSimpleName();

    public static final String EXTRA_FROM_EMAIL_URL = "from_email_url";

    boolean mOpenedFromNotification;
    String mNotificationCameraSerial;
    long mNotificationTimeStamp;

    @Override
    protected VueBaseFragment getDefaultFragment() {
        // getStringExtra gives null when the extra is absent, and createInstance then leaves the
        // argument out entirely.
        String fromEmailUrl = getIntent().getStringExtra(EXTRA_FROM_EMAIL_URL);
        return SignInFragment.createInstance(fromEmailUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The camera serial and timestamp are read only when this flag is set; otherwise they keep
        // their defaults of null and 0.
        mOpenedFromNotification = getIntent().getBooleanExtra("is_from_push_notification", false);
        if (mOpenedFromNotification) {
            mNotificationCameraSerial = getIntent().getStringExtra("extra_camera_serial");
            mNotificationTimeStamp = getIntent().getLongExtra("extra_timestamp", 0L);
        }

        // hide the ActionBar for this "full screen"
        hideActionBar();
    }

    @Override
    protected boolean showToolbar() {
        return false;
    }

    @Override
    protected boolean transparentOverlayActionBar() {
        return true;
    }

    @Override
    protected ActionBarConfig getDefaultActionBarConfig() {
        return ActionBarConfig.RegisterOnly;
    }

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    @Override
    public void onRegisterButtonAction() {
        Intent createUserIntent = new Intent();
        createUserIntent.setClass(this, CreateAccountActivity.class);
        startActivity(createUserIntent);
        // finish takes sign-in off the back stack, so Back from account creation does not come
        // back here.
        finish();
    }

    @Override
    public void onUserSignedIn() {
        Intent yourCamerasIntent = new Intent();
        yourCamerasIntent.setClass(this, YourCamerasActivity.class);
        // The notification details collected in onCreate travel to the camera list, where the
        // auto_open_camera_id extra carries the serial from the push.
        if (mOpenedFromNotification) {
            yourCamerasIntent.putExtra("is_from_push_notification", true);
            yourCamerasIntent.putExtra("auto_open_camera_id", mNotificationCameraSerial);
            yourCamerasIntent.putExtra("auto_open_camera_name", " ");
            yourCamerasIntent.putExtra("extra_timestamp", mNotificationTimeStamp);
        }

        startActivity(yourCamerasIntent);
        // Finishing here keeps the user from pressing Back into the sign-in screen after signing
        // in.
        finish();
    }

    @Override
    public void onForgotPasswordAction() {
        Intent forgotPasswordIntent = new Intent();
        forgotPasswordIntent.setClass(this, ForgotPasswordActivity.class);
        // This activity stays open, unlike on register or sign-in, so leaving forgot-password
        // returns to sign-in.
        startActivity(forgotPasswordIntent);
    }

    @Override
    public void onResetPasswordAction(String email, String validationCode) {
        Intent resetPasswordIntent = new Intent();
        resetPasswordIntent.setClass(this, ResetPasswordActivity.class);
        // The username and code come from the last two segments of the email link, split out by
        // SignInFragment.resetPassword.
        resetPasswordIntent.putExtra("email", email);
        resetPasswordIntent.putExtra("confirmation_code", validationCode);
        startActivity(resetPasswordIntent);
    }
}
