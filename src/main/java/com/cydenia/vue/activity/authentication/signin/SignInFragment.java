/*
 * Builds the sign-in screen on top of AuthenticationFragment, reading that class's email and
 * password fields and extending its enable and disable hooks to cover the sign-in button. When
 * started from an email link, onCreateView either hands the link's username and token to the
 * reset-password screen or asks VueClient to verify the account. Otherwise it signs in at once if
 * both fields already hold text. Each VueClient request registers its callback with addVueCallback
 * before the call and removes it when the result arrives. Results reach the host activity through
 * Listener, which is set in onAttach and cleared in onDetach.
 */
package com.cydenia.vue.activity.authentication.signin;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.authentication.AuthenticationFragment;
import com.cydenia.vue.util.DialogUtil;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.AuthenticationResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;

public class SignInFragment extends AuthenticationFragment {

    private static final String TAG = SignInFragment.class.getSimpleName();

    public static final String ARG_FROM_EMAIL_URL = "from_email_url";
    private String mFromEmailUrl;

    private Button mSignInButton;
    private Button mRegisterButton;
    private ProgressBar mSignInProgressBar;
    private TextView mForgotPasswordTextView;

    /**
     * Holds the host context only if it implements Listener, and null otherwise; each use below
     * checks for null first.
     */
    private Listener mListener;

    public interface Listener {
        void onRegisterButtonAction();
        void onUserSignedIn();
        void onForgotPasswordAction();
        void onResetPasswordAction(String email, String validationCode);
    }

    /**
     * A null or empty URL is never stored, so the fragment finds no argument and takes the normal
     * sign-in path.
     */
    public static SignInFragment createInstance(String fromEmailUrl) {
        SignInFragment signInFragment = new SignInFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(fromEmailUrl)) {
            args.putString(ARG_FROM_EMAIL_URL, fromEmailUrl);
        }
        signInFragment.setArguments(args);
        return signInFragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_sign_in;
    }

    @Override
    protected String getDisplayTitle() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            Bundle args = getArguments();
            if (args != null) {
                // The null default leaves mFromEmailUrl null when there is no link, and
                // TextUtils.isEmpty treats that as empty.
                mFromEmailUrl = args.getString(ARG_FROM_EMAIL_URL, null);
            }

            mRegisterButton = view.findViewById(R.id.register_button);
            mRegisterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRegisterButtonClicked();
                }
            });

            mSignInButton = view.findViewById(R.id.sign_in_button);
            mSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSignInClicked();
                }
            });
            // Runs only after mSignInButton is assigned, because setAuthenticationButtonEnabled
            // does nothing while the button is still null.
            updateAuthenticationButtonEnabledState();

            mForgotPasswordTextView = view.findViewById(R.id.forgot_password_text_view);
            mForgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onForgotPasswordClicked();
                }
            });

            // The progress bar must be found before the email-link or auto sign-in branch below,
            // because both make it visible.
            mSignInProgressBar = view.findViewById(R.id.sign_in_progress_bar);

            if (!TextUtils.isEmpty(mFromEmailUrl)) {
                // user came from an email link
                onEmailUrlAction();
            } else if (!TextUtils.isEmpty(mEmailEditText.getText().toString()) && !TextUtils.isEmpty(mPasswordEditText.getText().toString())) {
                // email and password already filled in, sign in right away
                onSignInClicked();
            }

            // Storage permissions need a runtime request from Android 6.0 (API 23) onward; the two
            // requests both use request code 1.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so values filled in here are not seen by that method's
        // auto sign-in check in the same pass. Both fields must be empty, so partly typed input is
        // kept.
        if (TextUtils.isEmpty(mEmailEditText.getText().toString()) && TextUtils.isEmpty(mPasswordEditText.getText().toString())) {
            // both fields are empty, fill out the last entered username and password
            mEmailEditText.setText(SettingsUtil.sharedInstance().getLastEnteredUsername());
            mPasswordEditText.setText(SettingsUtil.sharedInstance().getLastEnteredPassword());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void onRegisterButtonClicked() {
        if (mListener != null) {
            // Stores the typed credentials before the host opens account creation and finishes
            // this activity.
            saveLastCredentials();
            mListener.onRegisterButtonAction();
        }
    }

    private void onForgotPasswordClicked() {
        // The client is initialized even when no listener is attached and nothing is opened.
        initializeVueClient();
        if (mListener != null) {
            mListener.onForgotPasswordAction();
        }
    }

    @Override
    protected void onAuthenticationButtonClicked() {
        // The button is disabled while a request runs, so this check stops a second sign-in from
        // the keyboard action.
        if (mSignInButton.isEnabled()) {
            onSignInClicked();
        }
    }

    private void onEmailUrlAction() {
        // check if we are confirming the user or verifying a new password

        if (mFromEmailUrl.contains("verifyPasswordChange")) {
            resetPassword();
        } else {
            confirmUserAccount();
        }
    }

    private void confirmUserAccount() {
        initializeVueClient();

        // username is second to last segment
        // verification token is last segment

        String[] verifyUserComponents = mFromEmailUrl.split("/");

        // split never returns null. A URL with no "/" yields a single segment and is rejected.
        // Trailing empty strings are dropped, so "x/user1/abc/" still gives user1 and abc.
        if (verifyUserComponents != null && verifyUserComponents.length >= 2) {
            String userName = verifyUserComponents[verifyUserComponents.length - 2];
            String verificationCode = verifyUserComponents[verifyUserComponents.length - 1];

            VueCallback<VueResponse> verifyUserCallback = new VueCallback<VueResponse>() {
                @Override
                protected void onSuccessAction(VueResponse response) {
                    enableUI();
                    mSignInProgressBar.setVisibility(View.GONE);
                    DialogUtil.showSimpleAlert(getActivity(), "Verification", "User verification succeeded");
                    // Each handler removes the callback that was registered just before the
                    // request.
                    removeVueCallback(this);
                }

                @Override
                protected void onFailedAction(VueErrorResponse errorResponse) {
                    enableUI();
                    mSignInProgressBar.setVisibility(View.GONE);
                    DialogUtil.showSimpleAlert(getActivity(), "Verify Failed", errorResponse.errorMessage);
                    removeVueCallback(this);
                }
            };

            disableUI();
            mSignInProgressBar.setVisibility(View.VISIBLE);

            // The callback is registered before the request starts, so it is held for as long as
            // the request can still answer.
            addVueCallback(verifyUserCallback);
            VueClient.sharedInstance().verifiyUser(userName, verificationCode, verifyUserCallback);
        } else {
            // On this path the UI was never disabled, so only the alert is shown.
            DialogUtil.showSimpleAlert(getActivity(), "Verify Failed", "Corrupt verifications data");
        }
    }

    private void resetPassword() {
        initializeVueClient();

        // username is second to last segment
        // verification token is last segment

        String[] verifyUserComponents = mFromEmailUrl.split("/");

        if (verifyUserComponents != null && verifyUserComponents.length >= 2) {
            String userName = verifyUserComponents[verifyUserComponents.length - 2];
            String verificationCode = verifyUserComponents[verifyUserComponents.length - 1];

            // Both segments must be non-empty here. For example, "/abc" splits into "" and "abc"
            // and is rejected with an alert.
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(verificationCode)) {
                if (mListener != null) {
                    // No request is made here; the host opens ResetPasswordActivity with both
                    // values.
                    mListener.onResetPasswordAction(userName, verificationCode);
                }
            } else {
                DialogUtil.showSimpleAlert(getActivity(), "Reset Password Failed", "Corrupt verifications data");
            }
        } else {
            DialogUtil.showSimpleAlert(getActivity(), "Reset Password Failed", "Corrupt verifications data");
        }
    }

    private void onSignInClicked() {
        initializeVueClient();

        // disable UI while sign in is in progress
        // VueCallback will re-enable UI when callback finishes

        String userName = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        VueCallback<AuthenticationResponse> signInCallback = new VueCallback<AuthenticationResponse>() {
            @Override
            protected void onSuccessAction(AuthenticationResponse response) {
                // The credentials are saved before the authenticated flag is set and before the
                // host moves on to the camera list.
                saveLastCredentials();
                SettingsUtil.sharedInstance().userHasAuthenticated();

                enableUI();
                mSignInProgressBar.setVisibility(View.GONE);

                if (mListener != null) {
                    // The host starts the camera list and finishes, so this fragment goes away
                    // after a successful sign-in.
                    mListener.onUserSignedIn();
                }

                removeVueCallback(this);
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                enableUI();
                mSignInProgressBar.setVisibility(View.GONE);

                String messageToDisplay;
                // A null response or an empty message both lead to the generic connection error
                // text below.
                if (errorResponse != null) {
                    messageToDisplay = errorResponse.errorMessage;
                }
                else {
                    messageToDisplay = null;
                }

                if (TextUtils.isEmpty(messageToDisplay)) {
                    messageToDisplay = getString(R.string.connection_error_dialog_message);
                }

                DialogUtil.showSimpleAlert(getActivity(), getString(R.string.error_signing_in_dialog_title), messageToDisplay);
                removeVueCallback(this);
            }
        };

        // Disabling the UI also disables mSignInButton through the override below, which blocks
        // onAuthenticationButtonClicked until a handler calls enableUI.
        disableUI();
        mSignInProgressBar.setVisibility(View.VISIBLE);

        addVueCallback(signInCallback);
        VueClient.sharedInstance().signIn(userName, password, signInCallback);
    }

    @Override
    protected void disableUI() {
        super.disableUI();
        // Base UI is disabled first, then the sign-in button, which the base class does not hold.
        mSignInButton.setEnabled(false);
    }

    @Override
    protected void enableUI() {
        super.enableUI();
        // Turns the button back on whatever the field contents are.
        mSignInButton.setEnabled(true);
    }

    @Override
    protected void setAuthenticationButtonEnabled(boolean enabled) {
        // May be called before onCreateView assigns the button, hence the null check.
        if (mSignInButton != null) {
            mSignInButton.setEnabled(enabled);
        }
    }
}
