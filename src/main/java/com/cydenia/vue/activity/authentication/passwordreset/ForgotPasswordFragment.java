/*
 * Collects an email address and asks the Vue client to send a password-reset email for it. The
 * send button and the Enter key both go to onSendClicked, which answers an empty field with an
 * alert and otherwise builds a callback, registers it with the base fragment and hands it to
 * VueClient. Both success and failure show an alert, and dismissing or cancelling that alert calls
 * the host's Listener.onFinished, so the host closes on either outcome. The host is picked up in
 * onAttach and cleared in onDetach, so each listener call checks for null first.
 */
package com.cydenia.vue.activity.authentication.passwordreset;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.util.DialogUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;

public class ForgotPasswordFragment extends VueBaseFragment
{
    private static final String TAG = ForgotPasswordFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static ForgotPasswordFragment createInstance() {
        return new ForgotPasswordFragment();
    }

    private EditText mEmailEditText;
    private Button mSendButton;
    private Listener mListener;

    @Override
    protected String getDisplayTitle()
    {
        return "";
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.fragment_forgot_password;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            mEmailEditText = view.findViewById(R.id.email_edit_text);
            // Enter is consumed on both key-down and key-up, so the field's default Enter handling
            // never runs, but the request fires only on key-up, so one press sends once.
            mEmailEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            onSendClicked();
                        }
                        return true;
                    }
                    return false;
                }
            });

            mSendButton = view.findViewById(R.id.send_button);
            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onSendClicked();
                }
            });

        }
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host becomes the listener only if it implements Listener; otherwise mListener stays
        // null and closing the alerts notifies no one.
        if (context instanceof ForgotPasswordFragment.Listener) {
            mListener = (ForgotPasswordFragment.Listener) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    private void onSendClicked() {
        String email = mEmailEditText.getText().toString();
        // Only emptiness is checked, so any non-empty text, including plain whitespace, is sent
        // unchanged.
        if (!TextUtils.isEmpty(email))
        {
            sendForgotPasswordRequest();
        }
        else
        {
            DialogUtil.showSimpleAlert(getActivity(),
                    getString(R.string.forgot_password_enter_email_dialog_title),
                    getString(R.string.forgot_password_enter_email_dialog_message));
        }
    }

    private void sendForgotPasswordRequest()
    {

        final String email = mEmailEditText.getText().toString();

        // Dismiss and cancel share one action, so closing the result alert by any route reports
        // completion to the host.
        final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mListener != null ) {
                    ForgotPasswordFragment.this.mListener.onFinished();
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null ) {
                    ForgotPasswordFragment.this.mListener.onFinished();
                }
            }
        };

        final VueCallback<VueResponse> forgotPasswordCallback = new VueCallback<VueResponse>() {
            @Override
            protected void onSuccessAction(VueResponse response)
            {
                // Each outcome handler removes its own callback, undoing the addVueCallback
                // registration made before the request.
                ForgotPasswordFragment.this.removeVueCallback(this);

                Log.i(TAG, "Request reset password email success");
                DialogUtil.showSimpleAlert(getActivity(),
                        getString(R.string.forgot_password_success_dialog_title),
                        getString(R.string.forgot_password_success_dialog_message),
                        dismissListener,
                        cancelListener);
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse)
            {
                ForgotPasswordFragment.this.removeVueCallback(this);

                // The server's error message becomes the alert body, and the same listeners end
                // the screen after a failure as well.
                Log.e(TAG, "Request reset password email failed: " + errorResponse.errorMessage);

                DialogUtil.showSimpleAlert(getActivity(),
                        getString(R.string.forgot_password_failed_dialog_title),
                        errorResponse.errorMessage,
                        dismissListener,
                        cancelListener);
            }
        };

        // The callback is registered before the request is issued and is removed again by
        // whichever outcome handler runs.
        addVueCallback(forgotPasswordCallback);

        VueClient.sharedInstance().requestPasswordChange(email, forgotPasswordCallback);
    }

    /**
     * Implemented by the host activity; onFinished is called once the result alert is dismissed or
     * cancelled, after either success or failure.
     */
    public interface Listener {
        void onFinished();
    }
}
