/*
 * Base for the app's screens. onCreate picks the window feature, inflates a shared layout and adds
 * the subclass's default fragment unless saved state shows one was already loaded. It then wires
 * the custom action bar views and the drawer helper, and registers a listener on the shared
 * notification bus. Subclasses steer this by overriding hooks such as getDefaultFragment,
 * getDefaultActionBarConfig, usesDrawer, transparentOverlayActionBar and showToolbar, which
 * onCreate reads before most fields are set. Action bar buttons and drawer callbacks start other
 * screens, bus events are relayed to protected no-op hooks, and onResume and onPause track whether
 * this screen is in front.
 */
package com.cydenia.vue.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.cydenia.vue.R;
import com.cydenia.vue.activity.activitylist.ActivityListActivity;
import com.cydenia.vue.activity.authentication.signin.SignInActivity;
import com.cydenia.vue.activity.cameras.YourCamerasActivity;
import com.cydenia.vue.activity.cameras.addcamera.ChooseCameraTypeActivity;
import com.cydenia.vue.activity.drawer.VueDrawerHelper;
import com.cydenia.vue.activity.settings.AccountSettingsActivity;
import com.cydenia.vue.activity.settings.camerasettings.CameraSettingsActivity;
import com.cydenia.vue.busnotifications.ConnectToServerFailedNotification;
import com.cydenia.vue.busnotifications.ConnectedToServerNotification;
import com.cydenia.vue.busnotifications.DisconnectedFromServerNotification;
import com.cydenia.vue.busnotifications.ModeChangedNotification;
import com.cydenia.vue.util.BusNotificationUtils;

/**
 * Implements both the drawer listener and VueBaseFragment.BaseListener, so fragments attached here
 * pick it up through the instanceof check in their onAttach.
 */
public abstract class VueBaseActivity extends AppCompatActivity implements VueDrawerHelper.VueDrawerListener, VueBaseFragment.BaseListener
{
	private static final String TAG = VueBaseActivity.class.getSimpleName();

	/**
	 * Each value maps to one branch of setActionBarConfig, which sets the visibility of the four
	 * buttons, the custom view's background colour and the title colour.
	 */
	public enum ActionBarConfig
	{
		// permutations of things on the action bar
		Nothing,            // transparent background, title light text
		BackAndSettings,    // white background, title dark text, back button, settings button
		BackOnly,           // transparent background, title light text, back button
		BackOnlyDarkText,   // white background, title dark text, back button
		RegisterOnly,       // transparent background, title light text (no back button)
		DrawerAndPlus,      // white background, title dark text, menu button, + button
		DrawerAndSettings,  // white background, title dark text, menu button
		DrawerOnly          // white background, title dark text, menu button
	}

	/**
	 * onSaveInstanceState writes this as true, and onCreate reads it so it does not add a second
	 * default fragment on recreation, because the fragment manager restores the existing one
	 * itself.
	 */
	protected static final String KEY_INSTANCE_STATE_FRAGMENT_LOADED = "fragment_loaded";

	private ActionBarConfig mActionBarConfig;
	/**
	 * These view fields are filled only when setupActionBarAndDrawer finds the custom view.
	 * setActionBarConfig, showProgressBar and hideProgressBar expect them to be set, while
	 * setTitle checks for null first.
	 */
	private View mActionBarCustomView;
	private ImageButton mDrawerButton;
	private TextView mActionBarTitleTextView;
	private TextView mAnimationActionBarTitleTextView;
	private ImageButton mPlusButton;
	private ImageButton mSettingsButton;
	private ImageButton mBackButton;

	private ProgressBar mActionProgressBar;
	/**
	 * Created and registered once in onCreate, then unregistered and cleared in onDestroy. The
	 * null check in onCreate keeps a second registration from happening.
	 */
	private BusNotificationListener mBusNotificationListener;

	/**
	 * True between onResume and onPause, so other code can tell whether this screen is in the
	 * foreground.
	 */
	private boolean mIsCurrentActivity;

	/**
	 * Created only in setupActionBarAndDrawer, so it stays null when there is no support action
	 * bar. The drawer button and mode updates call it without a null check.
	 */
	private VueDrawerHelper mVueDrawerHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		// Window features have to be requested before super.onCreate and setContentView, because
		// Android rejects requestFeature once content is set. That is why this runs first.
		if (transparentOverlayActionBar())
		{
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}
		else
		{
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		}

		// A false showToolbar only adds the fullscreen flag. The action bar feature requested
		// above is still in place.
		if (!showToolbar())
		{
			// Hides the status bar
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_layout);

		// On a fresh start savedInstanceState is null and the fragment is added. After recreation
		// the saved flag is true, so the restored fragment is reused instead of a second one being
		// stacked in main_container.
		boolean addFragment = true;

		if (savedInstanceState != null)
		{
			boolean loaded = savedInstanceState.getBoolean(KEY_INSTANCE_STATE_FRAGMENT_LOADED, false);
			addFragment = !loaded;
		}

		if (addFragment)
		{
			// Starts with the fragment defined in the child Activity
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// getDefaultFragment is called only on this fresh-start path.
			VueBaseFragment baseFragment = getDefaultFragment();
			fragmentTransaction.add(R.id.main_container, baseFragment);
			fragmentTransaction.commit();
		}

		// Runs after setContentView so that getSupportActionBar can return the bar requested
		// before super.onCreate.
		setupActionBarAndDrawer();
		// setupActionBarAndDrawer has already coloured the custom view by config. This step also
		// clears the ActionBar's own background drawables for overlay screens.
		if (transparentOverlayActionBar())
		{
			setActionBarTransparent();
		}

		if (mBusNotificationListener == null)
		{
			mBusNotificationListener = new BusNotificationListener();
			BusNotificationUtils.sharedInstance().register(mBusNotificationListener);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);
		// Always true, because by the time state is saved onCreate has either added the default
		// fragment or restored it.
		saveState.putBoolean(KEY_INSTANCE_STATE_FRAGMENT_LOADED, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Pairs with the registration in onCreate. Clearing the field lets a later onCreate on a
		// new instance register afresh.
		BusNotificationUtils.sharedInstance().unregister(mBusNotificationListener);
		mBusNotificationListener = null;
	}

	public boolean isCurrentActivity()
	{
		return mIsCurrentActivity;
	}

	/**
	 * Replaces the default home and title handling with action_bar_layout, caches its views and
	 * routes each button to a private handler, then applies the subclass's default config. The
	 * cast expects the custom layout's root to be a RelativeLayout.
	 */
	private void setupActionBarAndDrawer()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// Turns off the built-in up and home affordances, so only the custom back and drawer
			// buttons control navigation.
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);

			actionBar.setCustomView(R.layout.action_bar_layout);
			actionBar.setDisplayShowCustomEnabled(true);

			RelativeLayout customView = (RelativeLayout) actionBar.getCustomView();
			if(customView != null)
			{
				mActionBarCustomView = customView;
				mActionBarTitleTextView = customView.findViewById(R.id.action_bar_title);
				mAnimationActionBarTitleTextView = customView.findViewById(R.id.action_bar_animation_title);

				mDrawerButton = customView.findViewById(R.id.drawer_button);
				mDrawerButton.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						onDrawerButtonClicked();
					}
				});

				mPlusButton = customView.findViewById(R.id.plus_button);
				mPlusButton.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						onPlusButtonClicked();
					}
				});

				mSettingsButton = customView.findViewById(R.id.settings_button);
				mSettingsButton.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						onSettingsButtonClicked();
					}
				});

				mBackButton = customView.findViewById(R.id.back_button);
				mBackButton.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						onBackButtonClicked();
					}
				});

				mActionProgressBar = customView.findViewById(R.id.action_bar_progress_bar);

				// Runs only after every cached view above has been assigned, because
				// setActionBarConfig dereferences each of them.
				setActionBarConfig(getDefaultActionBarConfig());
			}

			// The helper receives the same default config as the action bar. When usesDrawer
			// returns false, lockDrawer(true) is called on it.
			mVueDrawerHelper = new VueDrawerHelper(this, getDefaultActionBarConfig());
			if (!usesDrawer())
			{
				mVueDrawerHelper.lockDrawer(true);
			}
		}

	}

	/**
	 * This method allows activities which want to be associated with a nav drawer item
	 * to override this method and return the item which was selected.
	 *
	 * @return The selected item, or -1 if nothing should be selected in the drawer
	 */
	public int getDrawerItemForActivity()
	{
		return -1;
	}

	/**
	 * This method allows an Activity to specify whether or not it uses the drawer
	 *
	 * @return true if this VueBaseActivity uses the drawer, false if it does not
	 */
	protected boolean usesDrawer()
	{
		return true;
	}

	private void onDrawerButtonClicked()
	{
		mVueDrawerHelper.toggleDrawer();
	}

	/**
	 * Reached from the bus listener on each ModeChangedNotification, and forwarded to the drawer
	 * helper.
	 */
	private void onModeUpdated()
	{
		mVueDrawerHelper.onModeUpdated();
	}

	/**
	 * Opens the same screen as onAddCameraClicked, but without the SINGLE_TOP flag.
	 */
	private void onPlusButtonClicked()
	{
		Intent chooseCameraTypeIntent = new Intent();
		chooseCameraTypeIntent.setClass(this, ChooseCameraTypeActivity.class);
		startActivity(chooseCameraTypeIntent);
	}

	/**
	 * Both extras come from the hooks below, so they are null unless a subclass overrides
	 * getCameraNameForSettings and getCameraIdForSettings.
	 */
	private void onSettingsButtonClicked()
	{
		Intent cameraSettingsIntent = new Intent();
		cameraSettingsIntent.setClass(this, CameraSettingsActivity.class);
		cameraSettingsIntent.putExtra("camera_name", getCameraNameForSettings());
		cameraSettingsIntent.putExtra("camera_id", getCameraIdForSettings());
		startActivity(cameraSettingsIntent);
	}
	
	protected String getCameraIdForSettings() {
		return null;
	}
	
	protected String getCameraNameForSettings() {
		return null;
	}

	/**
	 * Sends the custom back button through onBackPressed, so the task-root handling below applies
	 * to it too.
	 */
	private void onBackButtonClicked()
	{
		onBackPressed();
	}
	
	/**
	 * This will close the entire app when the user hits the 'back' button from the root activity.
	 */
	@Override
	public void onBackPressed()
	{
		// When this activity is the root of its task, the app's process is killed instead of the
		// activity just being finished. Non-root activities fall through to the normal super
		// handling.
		if (isTaskRoot()) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		super.onBackPressed();
	}
	
	/**
	 * Every branch sets all four buttons, so switching configs never leaves a button from the
	 * previous config visible. For example, DrawerAndPlus shows the drawer and plus buttons, hides
	 * settings and back, and uses a white background with a dark grey title. This method expects
	 * setupActionBarAndDrawer to have cached the views.
	 */
	protected void setActionBarConfig(ActionBarConfig actionBarConfig)
	{
		mActionBarConfig = actionBarConfig;
		switch (actionBarConfig)
		{
			case Nothing:
				mDrawerButton.setVisibility(View.GONE);
				mPlusButton.setVisibility(View.GONE);
				mSettingsButton.setVisibility(View.GONE);
				mBackButton.setVisibility(View.GONE);
				mActionBarCustomView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
				mActionBarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.light_text_color));
				break;
			case DrawerAndPlus:
				mDrawerButton.setVisibility(View.VISIBLE);
				mPlusButton.setVisibility(View.VISIBLE);
				mSettingsButton.setVisibility(View.GONE);
				mBackButton.setVisibility(View.GONE);
				mActionBarCustomView.setBackgroundColor(ContextCompat.getColor(this, R.color.vue_white));
				mActionBarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.vue_dark_grey));
				break;
			case DrawerAndSettings:
				mDrawerButton.setVisibility(View.VISIBLE);
				mPlusButton.setVisibility(View.GONE);
				mSettingsButton.setVisibility(View.GONE);
				mBackButton.setVisibility(View.GONE);
				mActionBarCustomView.setBackgroundColor(ContextCompat.getColor(this, R.color.vue_white));
				mActionBarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.vue_dark_grey));
				break;
			case DrawerOnly:
				mDrawerButton.setVisibility(View.VISIBLE);
				mPlusButton.setVisibility(View.GONE);
				mSettingsButton.setVisibility(View.GONE);
				mBackButton.setVisibility(View.GONE);
				mActionBarCustomView.setBackgroundColor(ContextCompat.getColor(this, R.color.vue_white));
				mActionBarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.vue_dark_grey));
				break;
			case BackAndSettings:
				mDrawerButton.setVisibility(View.GONE);
				mPlusButton.setVisibility(View.GONE);
				mSettingsButton.setVisibility(View.VISIBLE);
				mBackButton.setVisibility(View.VISIBLE);
				mActionBarCustomView.setBackgroundColor(ContextCompat.getColor(this, R.color.vue_white));
				mActionBarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.vue_dark_grey));
				break;
			case BackOnlyDarkText:
				mDrawerButton.setVisibility(View.GONE);
				mPlusButton.setVisibility(View.GONE);
				mSettingsButton.setVisibility(View.GONE);
				mBackButton.setVisibility(View.VISIBLE);
				mActionBarCustomView.setBackgroundColor(ContextCompat.getColor(this, R.color.vue_white));
				mActionBarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.vue_dark_grey));
				break;
			case BackOnly:
				mDrawerButton.setVisibility(View.GONE);
				mPlusButton.setVisibility(View.GONE);
				mSettingsButton.setVisibility(View.GONE);
				mBackButton.setVisibility(View.VISIBLE);
				mActionBarCustomView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
				mActionBarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.light_text_color));
				break;
			case RegisterOnly:
			// RegisterOnly and any value not listed share the look of Nothing: every button
			// hidden, a transparent background and a light title.
			default:
				mDrawerButton.setVisibility(View.GONE);
				mPlusButton.setVisibility(View.GONE);
				mSettingsButton.setVisibility(View.GONE);
				mBackButton.setVisibility(View.GONE);
				mActionBarCustomView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
				mActionBarTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.light_text_color));
				break;
		}
	}

	/**
	 * Expects the progress bar cached in setupActionBarAndDrawer, so call it only after onCreate
	 * has run.
	 */
	public void showProgressBar()
	{
		mActionProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar()
	{
		mActionProgressBar.setVisibility(View.GONE);
	}

	public void hideActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.hide();
		}
	}

	public void showActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.show();
		}
	}

	/**
	 * Applies the same colour to both the main and the stacked background drawables, so the two
	 * parts of the bar match.
	 */
	protected void setActionBarTransparent()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		}
	}

	/**
	 * Overloads the Activity setTitle with a String version that takes the non-animated path.
	 */
	public void setTitle(String title)
	{
		setTitle(title, false);
	}

	/**
	 * Updates the ActionBar's own title and the custom title TextView. The TextView update is
	 * skipped when the custom view was not found.
	 */
	public void setTitle(String title, boolean animated)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(title);
		}

		if (mActionBarTitleTextView != null)
		{
			if (animated)
			{
				// The second TextView takes over the old text and colour, so the old title can
				// fade out on top while the new one fades in beneath it. The listener hides the
				// copy when its fade-out ends.
				mAnimationActionBarTitleTextView.setText(mActionBarTitleTextView.getText());
				mAnimationActionBarTitleTextView.setTextColor(mActionBarTitleTextView.getCurrentTextColor());
				mAnimationActionBarTitleTextView.setVisibility(View.VISIBLE);
				mAnimationActionBarTitleTextView.setAlpha(1f);

				mActionBarTitleTextView.setText(title);

				// These are AppCompat's stock fade animations, loaded fresh on each call so each
				// view gets its own Animation instance.
				Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);

				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override public void onAnimationStart(Animation animation)
					{

					}

					@Override public void onAnimationEnd(Animation animation)
					{
						mAnimationActionBarTitleTextView.setVisibility(View.GONE);
					}

					@Override public void onAnimationRepeat(Animation animation)
					{

					}
				});

				mActionBarTitleTextView.startAnimation(fadeInAnimation);
				mAnimationActionBarTitleTextView.startAnimation(fadeOutAnimation);
			}
			else
			{
				mActionBarTitleTextView.setText(title);
			}
		}
	}

	/**
	 * Read twice in onCreate: once to choose the overlay window feature, and again to clear the
	 * bar's background after setup.
	 */
	protected boolean transparentOverlayActionBar()
	{
		return false;
	}

	protected boolean showToolbar()
	{
		// subclasses can override this if they don't want to show the toolbar at all
		return true;
	}

	/**
	 * This one value sets both the initial action bar layout and the config passed to the drawer
	 * helper.
	 */
	protected ActionBarConfig getDefaultActionBarConfig()
	{
		return ActionBarConfig.Nothing;
	}

	/**
	 * Called only when onCreate is not restoring saved state, and the returned fragment is added
	 * to main_container.
	 */
	protected abstract VueBaseFragment getDefaultFragment();

	@Override
	public void onPause()
	{
		super.onPause();
		mIsCurrentActivity = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mIsCurrentActivity = true;
	}

	/**
	 * NEW_TASK together with CLEAR_TASK clears every activity in the current task, leaving sign-in
	 * as the only screen.
	 */
	@Override
	public void gotoSignIn()
	{
		Intent signInIntent = new Intent();
		signInIntent.setClass(this, SignInActivity.class);
		signInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(signInIntent);
	}

	@Override
	public void onActivityClicked()
	{
		// After starting the list screen this activity finishes, so going back from the list does
		// not return here.
		Intent activityIntent = new Intent();
		activityIntent.setClass(this, ActivityListActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(activityIntent);
		finish();
	}

	@Override
	public void onAddCameraClicked()
	{
		// SINGLE_TOP reuses the camera type screen if it is already at the top of the stack
		// instead of creating another one.
		Intent chooseCameraTypeIntent = new Intent();
		chooseCameraTypeIntent.setClass(this, ChooseCameraTypeActivity.class);
		chooseCameraTypeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(chooseCameraTypeIntent);
	}

	/**
	 * A plain start, so this screen stays beneath account settings and back returns to it.
	 */
	@Override
	public void onAccountClicked()
	{
		Intent accountSettingsIntent = new Intent();
		accountSettingsIntent.setClass(this, AccountSettingsActivity.class);
		startActivity(accountSettingsIntent);
	}

	@Override
	public void onYourCamerasClicked()
	{
		Intent yourCamerasIntent = new Intent();
		yourCamerasIntent.setClass(this, YourCamerasActivity.class);
		yourCamerasIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(yourCamerasIntent);
		finish();
	}

	/**
	 * This and the two hooks below are no-ops called from BusNotificationListener, and subclasses
	 * override them to react to server connection events.
	 */
	protected void onConnectToServerNotificationReceived()
	{
	}

	protected void onConnectToServerFailedNotificationReceived(String errorMsg)
	{
	}

	protected void onDisconnectedFromServerNotificationReceived()
	{
	}

	private class BusNotificationListener
	{
		@Subscribe public void onConnectedToServerNotification(ConnectedToServerNotification connectedToServerNotification)
		{
			onConnectToServerNotificationReceived();
		}

		@Subscribe public void onConnectToServerFailedNotification(ConnectToServerFailedNotification connectToServerFailedNotification)
		{
			// Only the event's error string is passed on to the hook.
			onConnectToServerFailedNotificationReceived(connectToServerFailedNotification.getError());
		}

		@Subscribe public void onDisconnectedFromServerNotification(DisconnectedFromServerNotification disconnectedFromServerNotification)
		{
			onDisconnectedFromServerNotificationReceived();
		}

		@Subscribe public void onModeChangedNotification(ModeChangedNotification modeChangedNotification)
		{
			onModeUpdated();
		}
	}

}
