/*
 * Finds cameras through discovery and lists them for the user to pick. Pressing search replaces
 * the intro views with a searching message, starts a repeating pulse animation around the camera
 * image and starts discovery. While the fragment is attached, system ticks switch discovery off
 * and back on in a cycle. Results arrive as bus events and are merged by camera name into
 * mDiscoveredCameras, which backs the list. Search state is read from view visibility, and a
 * picked camera goes to the host through Listener.
 */
package com.cydenia.vue.activity.cameras.addcamera;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.busnotifications.CameraDiscoveredNotification;
import com.cydenia.vue.busnotifications.SystemTickEvent;
import com.cydenia.vue.model.DiscoveredCamera;
import com.cydenia.vue.model.RunnableCancelable;
import com.cydenia.vue.ui.CameraPulse;
import com.cydenia.vue.util.BusNotificationUtils;
import com.cydenia.vue.util.CameraDiscoveryUtil;
import com.cydenia.vue.util.SystemTimerUtil;
import com.cydenia.vue.util.ThreadUtil;

import java.util.ArrayList;

public class AddCameraFragment extends VueBaseFragment
{
	private static final String TAG = AddCameraFragment.class.getSimpleName();

	/**
	 * Tick counts for the cycle in onSystemTickEvent: discovery stops on tick 5 and restarts on
	 * tick 5 + 2 = 7.
	 */
	private static final int REINITIALIZE_ALLOWED_SHUTDOWN_TIME = 2;
	private static final int REINITIALIZE_SEARCH_INTERVAL_SECONDS = 5;
	private static final int NO_CAMERA_FOUND_SHOW_WIFI_COUNT = 8;
	private static final float CAMERA_BEHIND_LIST_ALPHA = 0.15f;

	/**
	 * Stays null until the first camera is discovered; a row's position in the list view is also
	 * its index here.
	 */
	protected ArrayList< DiscoveredCamera > mDiscoveredCameras;
	protected Listener mListener;
	private FoundCamerasListAdapter mFoundCamerasListAdapter;

	protected PulseRepeater mPulseRepeater;
	protected RunnableCancelable mStartPulseRepeaterRunnable;
	private ListView mFoundCamerasListView;
	private View mFoundCamerasListTopDividerView;
	private ImageView mCameraImageView;
	private ImageView mCordImageView;
	private TextView mSetUpCameraTextView;
	private Button mSearchButton;
	private RelativeLayout mMainLayout;
	private int mTickCounter;
	private TextView mSearchingTextView;
	private TextView mEnsureTextView;


	public AddCameraFragment()
	{
		super();
	}

	public static AddCameraFragment createInstance()
	{
		return new AddCameraFragment();
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.fragment_add_camera;
	}

	@Override
	protected String getDisplayTitle()
	{
		return "";
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = super.onCreateView( inflater, container, savedInstanceState );
		if ( null != view )
		{
			mMainLayout = (RelativeLayout) view;
			mFoundCamerasListView = view.findViewById( R.id.cameras_found_list_view );
			mFoundCamerasListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
				{
					onFoundCameraListItemClicked( position );
				}
			} );
			mFoundCamerasListTopDividerView = view.findViewById( R.id.cameras_found_list_top_divider );
			mCameraImageView = view.findViewById( R.id.camera_image );
			mCordImageView = view.findViewById( R.id.camera_cord_image );
			mSetUpCameraTextView = view.findViewById( R.id.please_set_up_camera_text_view );
			mSearchButton = view.findViewById( R.id.search_for_cameras_button );
			mSearchButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					onSearchButtonClicked();
				}
			} );
			mSearchingTextView = view.findViewById( R.id.searching_text_view );
			mEnsureTextView = view.findViewById( R.id.ensure_camera_text_view );
		}
		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if ( null != mStartPulseRepeaterRunnable )
		{
			mStartPulseRepeaterRunnable.cancel();
			mStartPulseRepeaterRunnable = null;
		}
		if ( ( null != mPulseRepeater ) && !mPulseRepeater.isCancelled() )
		{
			mPulseRepeater.cancel();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The cord image is hidden once a search has started, so pulses resume after 1000 ms only
		// when the user returns to an active search.
		if ( mCordImageView.getVisibility() != View.VISIBLE )
		{
			startPulses( 1000 );
		}
	}

	/**
	 * Schedules a new PulseRepeater on the main thread after startDelay ms, first hiding and
	 * cancelling any existing one. A call made while a start is still pending does nothing. The
	 * pending runnable clears its own reference after it runs, so the next call can schedule
	 * again.
	 */
	protected void startPulses( int startDelay )
	{
		if ( null == mStartPulseRepeaterRunnable )
		{
			if ( null != mPulseRepeater )
			{
				mPulseRepeater.clearAllCurrentPulses();
				mPulseRepeater.cancel();
				mPulseRepeater = null;
			}
			mStartPulseRepeaterRunnable = new RunnableCancelable()
			{
				@Override
				protected void runIfNotCancelled()
				{
					try
					{
						mPulseRepeater = new PulseRepeater( 100 );
						mPulseRepeater.execute();
					}
					catch ( Exception ex )
					{
						Log.e( TAG, "Exception starting pulse repeater:" + ex.getMessage() );
					}
					mStartPulseRepeaterRunnable = null;
				}
			};
			ThreadUtil.executeOnMainThreadDelayed( mStartPulseRepeaterRunnable, startDelay );
		}
	}

	@Override
	public void onAttach( Context context )
	{
		super.onAttach( context );
		// The host becomes the listener only if it implements Listener; otherwise list selections
		// are ignored.
		if ( context instanceof Listener )
		{
			mListener = (Listener) context;
		}
		// Timer ticks drive onSystemTickEvent and the bus delivers discovery events; onDetach
		// undoes both and also stops discovery.
		SystemTimerUtil.sharedInstance().startTicking();
		BusNotificationUtils.sharedInstance().register( this );
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
		SystemTimerUtil.sharedInstance().stopTicking();
		BusNotificationUtils.sharedInstance().unregister( this );
		stopSearching();
	}

	/**
	 * True from the search press until detach, because the searching text is hidden only at the
	 * moment the list is shown.
	 */
	private boolean isSearching()
	{
		return mSearchingTextView.getVisibility() == View.VISIBLE || mFoundCamerasListView.getVisibility() == View.VISIBLE;
	}

	protected void onSearchButtonClicked()
	{
		onSearchButtonClicked( 50 );
	}

	/**
	 * Hiding the cord image here is what makes onResume restart the pulses later. Pulses and
	 * discovery start only after the views are switched.
	 */
	protected void onSearchButtonClicked( int startDelay )
	{
		mSearchButton.setVisibility( View.GONE );
		mSetUpCameraTextView.setVisibility( View.GONE );
		mSearchButton.setVisibility( View.GONE );
		mCordImageView.setVisibility( View.GONE );
		mSearchingTextView.setVisibility( View.VISIBLE );
		mEnsureTextView.setVisibility( View.VISIBLE );
		startPulses( startDelay );
		startSearching();
	}

	private void onFoundCameraListItemClicked( int position )
	{
		if ( null != mListener )
		{
			// The position maps directly into mDiscoveredCameras because updateCamerasList builds
			// the adapter from that list.
			DiscoveredCamera discoveredCamera = mDiscoveredCameras.get( position );
			mListener.onCameraSelected( discoveredCamera.cameraName, discoveredCamera.serialNumber, discoveredCamera.authKey );
		}
	}

	private void updateCamerasList()
	{
		// Runs on the first result only: hides the searching messages, dims the camera image,
		// shows the list and divider, and sets the title.
		if ( mFoundCamerasListView.getVisibility() != View.VISIBLE )
		{
			mSearchingTextView.setVisibility( View.GONE );
			mEnsureTextView.setVisibility( View.GONE );
			mCameraImageView.setAlpha( CAMERA_BEHIND_LIST_ALPHA );
			mFoundCamerasListView.setVisibility( View.VISIBLE );
			mFoundCamerasListTopDividerView.setVisibility( View.VISIBLE );
			getVueActivity().setTitle( getString( R.string.select_camera_title ) );
		}
		// The adapter is rebuilt on every update, so the list shows the current contents of
		// mDiscoveredCameras.
		mFoundCamerasListAdapter = new FoundCamerasListAdapter( getActivity(), mDiscoveredCameras );
		mFoundCamerasListView.setAdapter( mFoundCamerasListAdapter );
		mFoundCamerasListAdapter.notifyDataSetChanged();
	}

	private void startSearching()
	{
		CameraDiscoveryUtil.sharedInstance().startDiscovery();
	}

	protected void stopSearching()
	{
		CameraDiscoveryUtil.sharedInstance().stopDiscovery();
	}

	/**
	 * Replaces an entry with the same camera name in place, or appends the camera if none matches.
	 * For example, with [A, B], a new B replaces index 1 and the loop breaks at i = 1, which is
	 * below size 2. A new C ends the loop at i = 2, equal to the size, so it is appended.
	 */
	private void addCameraServiceInfo( DiscoveredCamera discoveredCamera )
	{
		if ( null == mDiscoveredCameras )
		{
			mDiscoveredCameras = new ArrayList<>();
		}
		int i = 0;
		for ( ; i < mDiscoveredCameras.size(); i++ )
		{
			DiscoveredCamera eachCamera = mDiscoveredCameras.get( i );
			if ( eachCamera.cameraName.equals( discoveredCamera.cameraName ) )
			{
				mDiscoveredCameras.remove( i );
				mDiscoveredCameras.add( i, discoveredCamera );
				break;
			}
		}
		if ( i == mDiscoveredCameras.size() )
		{
			mDiscoveredCameras.add( discoveredCamera );
		}
		updateCamerasList();
	}

	@Subscribe
	public void onCameraDiscoveredEvent( CameraDiscoveredNotification notification )
	{
		Log.i( TAG, "onDiscoveredEvent" );
		// Results are ignored until search has been pressed, even though the tick cycle may
		// already have started discovery.
		if ( isSearching() )
		{
			Log.i( TAG, "onDiscoveredEvent=isSearching" );
			addCameraServiceInfo( notification.getDiscoveredCamera() );
		}
	}

	/**
	 * Tick 5 gives 5 % 5 = 0 and stops discovery. Tick 6 matches neither test. Tick 7 gives 7 % 7
	 * = 0 and restarts discovery unless detached, then the counter resets to 0 so the cycle
	 * repeats. The restart happens whether or not a search has been requested.
	 */
	@Subscribe
	public void onSystemTickEvent( SystemTickEvent event )
	{
		++mTickCounter;
		if ( mTickCounter % REINITIALIZE_SEARCH_INTERVAL_SECONDS == 0 )
		{
			stopSearching();
		}
		else if ( mTickCounter % ( REINITIALIZE_SEARCH_INTERVAL_SECONDS + REINITIALIZE_ALLOWED_SHUTDOWN_TIME ) == 0 )
		{
			if ( !isDetached() )
			{
				startSearching();
			}
			mTickCounter = 0;
		}
	}

	public interface Listener
	{
		void onCameraSelected( String name, String serialNumber, String authKey );
		void onConnectToWifiClicked();
	}

	protected class PulseRepeater extends ThreadUtil.Repeater
	{
		ArrayList< CameraPulse > mPulseList = new ArrayList<>();
		/**
		 * Guards mPulseList because onLoopAction clears it and the runnable it posts to the main
		 * thread adds to it.
		 */
		private final Object mPulseListLock = new Object();

		public PulseRepeater( int repeatTimeMillis )
		{
			super( repeatTimeMillis );
		}

		@Override
		protected void onLoopAction( final int loopCount )
		{
			// Each 20-loop cycle creates one pulse on each of loops 0 to 3, each with its own
			// animation. Loops 4 to 18 do nothing, and loop 19 empties the list without hiding the
			// pulses.
			final int modCount = loopCount % 20;
			if ( 19 == modCount )
			{
				synchronized ( mPulseListLock )
				{
					mPulseList.clear();
				}
			}
			if ( 4 <= modCount )
			{
				return;
			}
			final int animationResource;
			if ( mFoundCamerasListView.getVisibility() == View.VISIBLE )
			{
				if ( 0 == modCount )
				{
					animationResource = R.anim.pulse_animation_transparent;
				}
				else if ( 1 == modCount )
				{
					animationResource = R.anim.pulse_animation_2_transparent;
				}
				else if ( 2 == modCount )
				{
					animationResource = R.anim.pulse_animation_3_transparent;
				}
				else
				{
					animationResource = R.anim.pulse_animation_4_transparent;
				}
			}
			else
			{
				animationResource =
					( 0 == modCount )
						? R.anim.pulse_animation
						: ( 1 == modCount )
						? R.anim.pulse_animation_2
						: ( 2 == modCount )
						? R.anim.pulse_animation_3
						: R.anim.pulse_animation_4;
			}
			ThreadUtil.executeOnMainThread( new Runnable()
			{
				@Override
				public void run()
				{
					// Adds a pulse only while the activity is still current, because this runnable
					// can run after the user has left.
					if ( null != getVueActivity() && getVueActivity().isCurrentActivity() )
					{
						final CameraPulse cameraPulse = new CameraPulse( getActivity(), mMainLayout, mCameraImageView, animationResource );
						synchronized ( mPulseListLock )
						{
							mPulseList.add( cameraPulse );
						}
					}
				}
			} );
		}

		public void clearAllCurrentPulses()
		{
			synchronized ( mPulseListLock )
			{
				for ( CameraPulse eachPulse : mPulseList)
				{
					eachPulse.hide();
				}
				mPulseList.clear();
			}
		}
	}
}
