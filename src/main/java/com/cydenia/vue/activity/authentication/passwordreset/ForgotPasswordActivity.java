/*
 * Hosts the forgot-password screen: it supplies ForgotPasswordFragment as the default fragment,
 * runs with no toolbar or drawer and a transparent back-only action bar, and closes itself when
 * the fragment reports completion through its Listener.
 */
package com.cydenia.vue.activity.authentication.passwordreset;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;

public class ForgotPasswordActivity extends VueBaseActivity implements ForgotPasswordFragment.Listener
{
	@Override
	protected VueBaseFragment getDefaultFragment()
	{
		return ForgotPasswordFragment.createInstance();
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
	public void onFinished()
	{
		finish();
	}
}
