/*
 * Hosts the reset-password screen: it reads the email and confirmation code from the launching
 * Intent's extras and passes them to ResetPasswordFragment. It uses the same back-only transparent
 * chrome with no toolbar or drawer, and it finishes when the fragment reports a successful reset.
 */
package com.cydenia.vue.activity.authentication.passwordreset;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;

public class ResetPasswordActivity extends VueBaseActivity implements ResetPasswordFragment.Listener
{
	private static final String TAG = ResetPasswordActivity.class.getSimpleName();

	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_CONFIRMATION_CODE = "confirmation_code";

	@Override
	protected VueBaseFragment getDefaultFragment()
	{
		// A missing extra comes back as null; the fragment only logs that case and still shows the
		// form.
		String userEmail = getIntent().getStringExtra(EXTRA_EMAIL);
		String userConfirmationCode = getIntent().getStringExtra(EXTRA_CONFIRMATION_CODE);

		return ResetPasswordFragment.createInstance(userEmail, userConfirmationCode);
	}

	@Override
	protected boolean showToolbar()
	{
		return false;
	}

	@Override
	protected boolean transparentOverlayActionBar()
	{
		return true;
	}

	@Override
	protected ActionBarConfig getDefaultActionBarConfig()
	{
		return ActionBarConfig.BackOnly;
	}

	@Override
	protected boolean usesDrawer()
	{
		return false;
	}

	@Override
	public void onPasswordResetSuccess()
	{
		finish();
	}
}
