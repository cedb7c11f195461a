/*
 * Account creation screen built on AuthenticationFragment: the inherited e-mail and password
 * fields set whether the create button is enabled, and either the button or Enter on the password
 * field sends a createUser request. While the request runs, the fields and the button are disabled
 * and a progress bar shows. On success they are enabled again and the screen hands over to sign
 * in, as if the sign in button were pressed. On failure the server's message or a generic
 * connection error is shown. The callback is registered with addVueCallback before the request and
 * removed in each outcome.
 */
package com.cydenia.vue.activity.authentication.create;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.authentication.AuthenticationFragment;
import com.cydenia.vue.util.DialogUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;

public class CreateAccountFragment extends AuthenticationFragment
{
	private Button mCreateAccountButton;
	private Button mSignInButton;
	private ProgressBar mCreateAccountProgressBar;

	private Listener mListener;

	public interface Listener
	{
		void onSignInAction();
	}

	public static CreateAccountFragment createInstance()
	{
		return new CreateAccountFragment();
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.fragment_create_account;
	}

	@Override
	protected String getDisplayTitle()
	{
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (view != null)
		{
			mCreateAccountButton = view.findViewById(R.id.create_account_button);
			mCreateAccountButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onCreateAccountClicked();
				}
			});
			// The base class's watcher runs only on edits, so the button's first state is set here
			// from the fields as they stand; mCreateAccountButton must already be assigned or
			// setAuthenticationButtonEnabled ignores the call.
			updateAuthenticationButtonEnabledState();

			mSignInButton = view.findViewById(R.id.sign_in_button);
			mSignInButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onSignInClicked();
				}
			});

			mCreateAccountProgressBar = view.findViewById(R.id.create_account_progress_bar);
		}

		return view;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof Listener)
		{
			mListener = (Listener) context;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	private void onSignInClicked()
	{
		if (mListener != null)
		{
			// Credentials are saved only when a listener exists, that is while attached; a
			// detached fragment does nothing on this click.
			saveLastCredentials();
			mListener.onSignInAction();
		}
	}

	@Override
	protected void onAuthenticationButtonClicked()
	{
		// Enter on the password field arrives here; the enabled check skips it while either field
		// is empty or a request is running, since disableUI turns the button off.
		if (mCreateAccountButton.isEnabled())
		{
			onCreateAccountClicked();
		}
	}

	private void onCreateAccountClicked()
	{
		// Must run before createUser so that the shared client is configured.
		initializeVueClient();

		String userName = mEmailEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();

		VueCallback<VueResponse> createUserCallback = new VueCallback<VueResponse>()
		{
			@Override
			protected void onSuccessAction(VueResponse response)
			{
				removeVueCallback(this);
				enableUI();
				mCreateAccountProgressBar.setVisibility(View.GONE);

				// the new credentials are filled in on the sign in screen
				onSignInClicked();
			}

			@Override
			protected void onFailedAction(VueErrorResponse errorResponse)
			{
				removeVueCallback(this);
				enableUI();
				mCreateAccountProgressBar.setVisibility(View.GONE);

				// A null response or an empty message falls back to the generic connection error
				// text.
				String messageToDisplay = errorResponse != null ? errorResponse.errorMessage : null;
				if (TextUtils.isEmpty(messageToDisplay))
				{
					messageToDisplay = getString(R.string.connection_error_dialog_message);
				}

				DialogUtil.showSimpleAlert(getActivity(), getString(R.string.error_creating_account_dialog_title), messageToDisplay);
			}
		};

		disableUI();
		mCreateAccountProgressBar.setVisibility(View.VISIBLE);

		addVueCallback(createUserCallback);
		VueClient.sharedInstance().createUser(userName, password, createUserCallback);
	}

	@Override
	protected void disableUI()
	{
		super.disableUI();
		mCreateAccountButton.setEnabled(false);
	}

	@Override
	protected void enableUI()
	{
		super.enableUI();
		mCreateAccountButton.setEnabled(true);
	}

	@Override
	protected void setAuthenticationButtonEnabled(boolean enabled)
	{
		if (mCreateAccountButton != null)
		{
			mCreateAccountButton.setEnabled(enabled);
		}
	}
}
