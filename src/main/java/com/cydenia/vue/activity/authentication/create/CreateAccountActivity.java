/*
 * Shows CreateAccountFragment full screen, without toolbar or drawer, and answers the fragment's
 * one callback, the request to go to sign in.
 */
package com.cydenia.vue.activity.authentication.create;

import android.content.Intent;
import android.os.Bundle;

import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.activity.authentication.signin.SignInActivity;

/**
 * Account creation; once the account exists, or when the user already has one, sign in follows.
 */
public class CreateAccountActivity extends VueBaseActivity implements CreateAccountFragment.Listener
{
	@Override
	protected VueBaseFragment getDefaultFragment()
	{
		return CreateAccountFragment.createInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// hide the ActionBar for this "full screen"
		hideActionBar();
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
		return ActionBarConfig.RegisterOnly;
	}

	@Override
	protected boolean usesDrawer()
	{
		return false;
	}

	@Override
	public void onSignInAction()
	{
		Intent signInIntent = new Intent();
		signInIntent.setClass(this, SignInActivity.class);
		startActivity(signInIntent);
		// Finishing takes this screen off the back stack, so Back from sign in does not come back
		// to account creation.
		finish();
	}
}
