package com.cydenia.vue.activity.authentication;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cydenia.vue.R;
import com.cydenia.vue.VueConstants;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vuesdk.VueClient;

/**
 * Base for the screens that take an e-mail and a password: the two fields, the state of the
 * screen's button, the last credentials and the SDK's server settings.
 */
public abstract class AuthenticationFragment extends VueBaseFragment
{
	protected EditText mEmailEditText;
	protected EditText mPasswordEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The fields are only looked up when the base class inflated a view; otherwise they stay
		// null.
		if (view != null)
		{
			mEmailEditText = view.findViewById(R.id.email_edit_text);
			mPasswordEditText = view.findViewById(R.id.password_edit_text);

			// One watcher serves both fields, so after every edit the button follows whether both
			// hold text.
			TextWatcher credentialsWatcher = new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					updateAuthenticationButtonEnabledState();
				}
			};
			mEmailEditText.addTextChangedListener(credentialsWatcher);
			mPasswordEditText.addTextChangedListener(credentialsWatcher);

			mPasswordEditText.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Enter submits on key-up only. Returning true for both down and up stops the
					// field's own Enter handling.
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						if (event.getAction() == KeyEvent.ACTION_UP)
						{
							onAuthenticationButtonClicked();
						}
						return true;
					}
					return false;
				}
			});
		}
		return view;
	}

	protected void updateAuthenticationButtonEnabledState()
	{
		// The button is enabled only when both fields hold at least one character. Spaces count as
		// characters.
		setAuthenticationButtonEnabled(!TextUtils.isEmpty(mEmailEditText.getText()) && !TextUtils.isEmpty(mPasswordEditText.getText()));
	}

	protected void saveLastCredentials()
	{
		SettingsUtil.sharedInstance().saveLastUserCredentials(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString());
	}

	/**
	 * Points the SDK at the debug_server setting ("host:port"). Only a client that is not
	 * initialised yet is set up: initialising again would drop the REST client until its
	 * callback runs, and the call that follows would fail.
	 */
	protected void initializeVueClient()
	{
		VueClient vueClient = VueClient.sharedInstance();
		if (!vueClient.isInitialized())
		{
			String server = SettingsUtil.sharedInstance().getDebugServer();
			int portSeparator = server.lastIndexOf(':');
			String serverUrl = "https://" + server;
			vueClient.initialize(server.substring(0, portSeparator), Integer.parseInt(server.substring(portSeparator + 1)), serverUrl, serverUrl, VueConstants.CLIENT_ID, VueConstants.CLIENT_SECRET, null);
		}
	}

	/**
	 * Subclasses also disable their own button here and must call super.
	 */
	protected void disableUI()
	{
		mEmailEditText.setEnabled(false);
		mPasswordEditText.setEnabled(false);
	}

	protected void enableUI()
	{
		mEmailEditText.setEnabled(true);
		mPasswordEditText.setEnabled(true);
	}

	/**
	 * This is also reached through Enter in the password field, so implementations check that
	 * their button is enabled.
	 */
	protected abstract void onAuthenticationButtonClicked();

	protected abstract void setAuthenticationButtonEnabled(boolean enabled);
}
