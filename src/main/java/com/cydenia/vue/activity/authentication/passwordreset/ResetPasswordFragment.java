/*
 * Lets a user set a new password using an email and verification code passed in through fragment
 * arguments. Both password fields feed one TextWatcher, which enables the reset button only while
 * both are non-empty. A checkbox, also toggled by tapping its label, shows or hides both fields
 * and stores that choice in SettingsUtil. On reset, the fields must be non-empty and equal before
 * VueClient.changePassword is called with the stored email and code. After a success, closing the
 * alert saves the credentials and notifies the host; after a failure, the server's message is
 * shown and the form stays open.
 */
package com.cydenia.vue.activity.authentication.passwordreset;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.util.DialogUtil;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;

public class ResetPasswordFragment extends VueBaseFragment
{
	private static final String TAG = ResetPasswordFragment.class.getSimpleName();

	/**
	 * Bundle keys written by createInstance and read back in onCreateView.
	 */
	public static final String ARG_EMAIL = "email";
	public static final String ARG_VERIFICATION_CODE = "verification_code";

	private ProgressBar mResetPasswordProgressBar;
	private EditText mPasswordEditText;
	private EditText mConfirmPasswordEditText;
	private CheckBox mShowPasswordCheckBox;
	private TextView mShowPasswordTextView;
	private Button mResetPasswordButton;
	private Listener mListener;

	private String mUserEmail;
	private String mVerificationCode;

	public static ResetPasswordFragment createInstance(String userEmail, String verificationCode)
	{
		ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();

		Bundle args = new Bundle();

		args.putString(ARG_EMAIL, userEmail);
		args.putString(ARG_VERIFICATION_CODE, verificationCode);

		resetPasswordFragment.setArguments(args);

		return resetPasswordFragment;
	}

	@Override
	protected String getDisplayTitle()
	{
		return "";
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.fragment_reset_password;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (view != null)
		{
			Bundle args = getArguments();

			if (args != null)
			{
				mUserEmail = args.getString(ARG_EMAIL);
				mVerificationCode = args.getString(ARG_VERIFICATION_CODE);
			}

			// A missing email or code is only logged; the form still appears, and a reset would be
			// sent with the null or empty values.
			if (TextUtils.isEmpty(mUserEmail) || TextUtils.isEmpty(mVerificationCode))
			{
				Log.e(TAG, "Error,  UserEmail and Verification Code is not provided");
			}

			mResetPasswordProgressBar = view.findViewById(R.id.reset_password_progress_bar);
			mPasswordEditText = view.findViewById(R.id.password_edit_text);
			// One watcher instance is attached to both fields, so an edit in either field
			// re-evaluates the button from both.
			mPasswordEditText.addTextChangedListener(mFieldTextWatcher);

			mConfirmPasswordEditText = view.findViewById(R.id.confirm_password_edit_text);
			mConfirmPasswordEditText.addTextChangedListener(mFieldTextWatcher);

			mResetPasswordButton = view.findViewById(R.id.reset_password_button);
			mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					onResetPasswordClicked();
				}
			});

			mShowPasswordCheckBox = view.findViewById(R.id.show_password_check_box);
			// The checkbox starts from the stored preference. setChecked runs before the change
			// listener is attached, so it triggers nothing, and the initial masking therefore has
			// to be applied by the explicit showHidePassword call below.
			mShowPasswordCheckBox.setChecked(SettingsUtil.sharedInstance().isShowPassword());
			mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
				{
					onShowPasswordCheckChanged(isChecked);
				}
			});
			showHidePassword();

			mShowPasswordTextView = view.findViewById(R.id.show_password_text_view);
			mShowPasswordTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					onShowPasswordTextClicked();
				}
			});
		}

		return view;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		if (context instanceof ResetPasswordFragment.Listener)
		{
			mListener = (ResetPasswordFragment.Listener) context;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		mListener = null;
	}

	TextWatcher mFieldTextWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable editable)
		{
			// The button is enabled only when both fields hold at least one character; for
			// example, "abc" in the password field with an empty confirmation leaves it disabled.
			// Whether the two match is checked later, on click.
			mResetPasswordButton.setEnabled((mPasswordEditText.getText().length() > 0) && (mConfirmPasswordEditText.getText().length() > 0));
		}
	};

	private void onShowPasswordTextClicked()
	{
		// Toggling the checkbox fires its change listener, so a tap on the label goes through the
		// same save-and-apply path as a direct check.
		mShowPasswordCheckBox.setChecked(!mShowPasswordCheckBox.isChecked());
	}

	private void onShowPasswordCheckChanged(boolean checked)
	{
		SettingsUtil.sharedInstance().updateShowPassword(checked);
		showHidePassword();
	}

	private void showHidePassword()
	{
		if (mShowPasswordCheckBox.isChecked())
		{
			// A null transformation shows the text in plain form; a new
			// PasswordTransformationMethod masks it again.
			mPasswordEditText.setTransformationMethod(null);
			mConfirmPasswordEditText.setTransformationMethod(null);
		} else
		{
			mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
			mConfirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
		}
	}

	private void onResetPasswordClicked()
	{
		String password = mPasswordEditText.getText().toString();
		String confirmPassword = mConfirmPasswordEditText.getText().toString();
		// Emptiness is checked again even though the button is disabled for empty fields, and then
		// the fields must be exactly equal; for example, "abc" and "abc " do not match.
		if (!TextUtils.isEmpty(confirmPassword) && !TextUtils.isEmpty(password))
		{
			if (!confirmPassword.equals(password))
			{
				DialogUtil.showSimpleAlert(getActivity(),
						getString(R.string.reset_password_not_match_dialog_title),
						getString(R.string.reset_password_not_match_dialog_message));
			} else
			{
				resetPassword(password);
			}
		} else
		{
			DialogUtil.showSimpleAlert(getActivity(), getString(R.string.reset_password_enter_password_dialog_title),
					getString(R.string.reset_password_enter_password_dialog_message));
		}
	}

	private void resetPassword(String newPassword)
	{
		// The progress bar is shown before the request and hidden again in both outcome handlers.
		mResetPasswordProgressBar.setVisibility(View.VISIBLE);

		VueCallback<VueResponse> resetPasswordCallback = new VueCallback<VueResponse>()
		{
			@Override
			protected void onSuccessAction(VueResponse response)
			{
				mResetPasswordProgressBar.setVisibility(View.GONE);
				Log.i(TAG, "Password reset reset Success!");

				DialogUtil.showSimpleAlert(getActivity(),
						getString(R.string.reset_password_success_dialog_title),
						getString(R.string.reset_password_success_dialog_message),
						new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								// Dismissal and cancellation both lead to the same success action,
								// so any way of closing the alert completes the flow.
								onPasswordResetSuccessAction();
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								onPasswordResetSuccessAction();
							}
						});

			}

			@Override
			protected void onFailedAction(VueErrorResponse errorResponse)
			{
				mResetPasswordProgressBar.setVisibility(View.GONE);

				Log.e(TAG, "Reset password failed: " + errorResponse);

				// This alert has no listeners, so the form stays open for another attempt.
				DialogUtil.showSimpleAlert(getActivity(),
						getString(R.string.reset_password_failed_dialog_title),
						errorResponse.errorMessage);
			}
		};

		addVueCallback(resetPasswordCallback);
		VueClient.sharedInstance().changePassword(mUserEmail, mVerificationCode, newPassword, resetPasswordCallback);
	}

	private void onPasswordResetSuccessAction()
	{
		// The password is read from the field when the alert closes, not captured when the request
		// was sent.
		String email = mUserEmail;
		String password = mPasswordEditText.getText().toString();

		// Credentials are saved when at least one of the email or the password is non-empty.
		if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(password))
		{
			// Update the saved username and password
			SettingsUtil.sharedInstance().saveLastUserCredentials(email, password);
		}

		if (mListener != null)
			mListener.onPasswordResetSuccess();
	}

	/**
	 * Implemented by the host activity, which is called only after the success alert is closed.
	 */
	public interface Listener
	{
		void onPasswordResetSuccess();
	}
}
