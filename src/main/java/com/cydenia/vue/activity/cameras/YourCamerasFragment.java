/*
 * Shows the signed-in user's cameras in a pull-to-refresh list and hands a tapped camera to the
 * host activity. Each load asks the SDK client for the camera list, replaces the camera cache and
 * this fragment's list, and starts one thumbnail fetch and one settings fetch per camera. The same
 * load then clears the old push token and registers the new one, and may open a camera named in
 * the arguments. Bus notifications received between attach and detach edit the shared mCameras
 * list in place for deleted or renamed cameras.
 */
package com.cydenia.vue.activity.cameras;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.squareup.otto.Subscribe;
import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.busnotifications.CameraDeletedNotification;
import com.cydenia.vue.busnotifications.CameraNameChangedNotification;
import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.cache.CameraSettingsCache;
import com.cydenia.vue.cache.CameraThumbCache;
import com.cydenia.vue.model.CancelableCallback;
import com.cydenia.vue.util.BusNotificationUtils;
import com.cydenia.vue.util.DialogUtil;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vue.util.ThreadUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.VueCamera;
import com.cydenia.vuesdk.model.response.GetCameraSettingsResponse;
import com.cydenia.vuesdk.model.response.GetCamerasResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;
import com.twotoasters.jazzylistview.JazzyListView;
import com.twotoasters.jazzylistview.effects.FadeEffect;

import java.util.ArrayList;

public class YourCamerasFragment extends VueBaseFragment
{
	/**
	 * Argument keys. They are written only when the camera id is non-empty, so a name passed
	 * without an id is dropped.
	 */
	public static final String ARG_AUTO_OPEN_CAMERA_ID = "auto_open_camera_id";
	public static final String ARG_AUTO_OPEN_CAMERA_NAME = "auto_open_camera_name";


	private static final String TAG = YourCamerasFragment.class.getSimpleName();

	/**
	 * Held only while onCameraAnnounced scans and edits camera statuses.
	 */
	private final Object mCameraLock = new Object();

	private ProgressBar mProgressBar;
	/**
	 * Stays null until a load returns at least one camera. Each such load replaces it with a new
	 * list, and click handlers index into it by adapter position.
	 */
	private ArrayList<VueCamera> mCameras;
	private JazzyListView mCameraListView;
	private CameraListAdapter mCameraListAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private Listener mListener;
	/**
	 * Id of a camera to open once after loading. It is cleared when a match is found, so later
	 * refreshes do not reopen it.
	 */
	private String mAutoOpenCameraId;
	private String mAutoOpenCameraName;
	/**
	 * Keeps onAttach from registering with the bus twice and onDetach from unregistering when it
	 * never registered.
	 */
	private boolean mBusRegistered;



	/**
	 * For example, createInstance("", "Porch") returns a fragment with no arguments at all,
	 * because the empty id skips the whole Bundle.
	 */
	public static YourCamerasFragment createInstance(String autoOpenCameraId, String autoOpenCameraName)
	{
		YourCamerasFragment fragment = new YourCamerasFragment();
		if(!TextUtils.isEmpty(autoOpenCameraId))
		{
			Bundle args = new Bundle();
			args.putString(ARG_AUTO_OPEN_CAMERA_ID, autoOpenCameraId);
			args.putString(ARG_AUTO_OPEN_CAMERA_NAME, autoOpenCameraName);
			fragment.setArguments(args);
		}

		return fragment;
	}



	/*********************************************************************************************
	 * Lifecyle methods
	 *********************************************************************************************/
	@Override
	protected String getDisplayTitle()
	{
		return getString(R.string.your_cameras_title);
	}



	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.fragment_your_cameras;
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base class may return null, and in that case none of the views, arguments or loading
		// below are set up.
		View root = super.onCreateView(inflater, container, savedInstanceState);
		if(root != null)
		{
			Bundle args = getArguments();
			if(args != null)
			{
				mAutoOpenCameraId = args.getString(ARG_AUTO_OPEN_CAMERA_ID, null);
				mAutoOpenCameraName = args.getString(ARG_AUTO_OPEN_CAMERA_NAME, null);
			}

			mProgressBar = root.findViewById(R.id.camera_list_progress_bar);
			mCameraListView = root.findViewById(R.id.your_cameras_list_view);
			mCameraListView.setTransitionEffect(new FadeEffect());
			mSwipeRefreshLayout = root.findViewById(R.id.swipe_refresh_container);
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					// Taps are blocked while a refresh runs. Both callbacks in loadCameras
					// re-enable the list, on success and on failure.
					mCameraListView.setEnabled(false);
					loadCameras();
				}
			});
			mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.vue_green));

			// The spinner stays visible until the first response, success or failure, hides it.
			mProgressBar.setVisibility(View.VISIBLE);

			loadCameras();
			showConfirmUserDialogIfNeeded();
		}

		return root;
	}



	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The listener is set only if the host implements Listener. Otherwise camera taps and the
		// no-cameras event are ignored.
		if(context instanceof Listener)
		{
			mListener = (Listener) context;
		}

		if(!mBusRegistered)
		{
			mBusRegistered = true;
			BusNotificationUtils.sharedInstance().register(this);
		}
	}



	@Override
	public void onDetach()
	{
		super.onDetach();

		if(mBusRegistered)
		{
			BusNotificationUtils.sharedInstance().unregister(this);
			mBusRegistered = false;
		}

		mListener = null;
	}





	/*********************************************************************************************
	 * Util methods
	 *********************************************************************************************/
	private void showConfirmUserDialogIfNeeded()
	{
	}



	/**
	 * Runs after each successful non-empty load. If no camera matches, the id is kept and checked
	 * again on the next load.
	 */
	private void checkShouldAutoOpenList()
	{
		if(!TextUtils.isEmpty(mAutoOpenCameraId))
		{
			for(VueCamera eachCamera : mCameras)
			{
				if(eachCamera.identifier.equals(mAutoOpenCameraId))
				{
					mAutoOpenCameraId = null;
					mAutoOpenCameraName = null;
					onCameraClicked(eachCamera);
					break;
				}
			}
		}
	}



	private void onCameraClicked(VueCamera camera)
	{
		if(mListener != null)
		{
			// Sleeping cameras are opened with shouldWakeCamera set to true; any other status passes
			// false. A null status throws here.
			mListener.onCameraClicked(camera, camera.status.equals("sleeping"));
		}
	}



	/**
	 * Starts one thumbnail fetch per camera. Each success redraws the whole list, and failures are
	 * ignored.
	 */
	private void downloadCameraThumbs()
	{
		for(VueCamera eachCamera : mCameras)
		{
			CameraThumbCache.sharedInstance().fetchNewCameraThumb(eachCamera, new CancelableCallback()
			{
				@Override
				protected void onSuccessAction(Object dataObject)
				{
					// The callback thread is not known here, so the adapter is notified on the
					// main thread.
					ThreadUtil.executeOnMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							mCameraListAdapter.notifyDataSetChanged();
						}
					});
				}



				@Override
				protected void onFailedAction(String errorMessage)
				{
				}
			});
		}
	}



	/**
	 * Issues the camera request and returns at once. All view updates happen later in the
	 * callback, which is tracked with addVueCallback and removed from tracking when it completes.
	 */
	private void loadCameras()
	{
		VueCallback<GetCamerasResponse> getCamerasCallback = new VueCallback<GetCamerasResponse>()
		{
			@Override
			protected void onSuccessAction(GetCamerasResponse getCamerasResponse)
			{
				removeVueCallback(this);

				// Clearing on every success, even an empty one, keeps the cache to the latest
				// server list only.
				CameraCache.sharedInstance().clearCache();
				mProgressBar.setVisibility(View.GONE);
				mCameraListView.setEnabled(true);
				mSwipeRefreshLayout.setRefreshing(false);

				// A null or empty list leaves mCameras and the current adapter unchanged and only
				// reports onNoCamerasFound.
				if(getCamerasResponse.data.cameras != null && getCamerasResponse.data.cameras.size() > 0)
				{
					CameraCache.sharedInstance().addCameras(getCamerasResponse.data.cameras);
					// The fragment gets its own ArrayList, separate from the cache, which holds
					// the same camera objects.
					mCameras = new ArrayList<>();
					mCameras.addAll(getCamerasResponse.data.cameras);

					downloadCameraThumbs();

					for(VueCamera eachCamera : mCameras)
					{
						updateSettingsCacheForCamera(eachCamera.identifier);
					}

					mCameraListAdapter = new CameraListAdapter(getActivity(), mCameras);
					mCameraListAdapter.setOnCameraClickListener(new CameraListAdapter.OnCameraClickListener()
					{
						@Override
						public void onCameraClicked(int position)
						{
							YourCamerasFragment.this.onCameraClicked(mCameras.get(position));
						}
					});
					mCameraListView.setAdapter(mCameraListAdapter);
					// The push token sync runs after every non-empty load, not only the first.
					removeLastNotificationTokenIfNeedsTo();

					// Auto-open is queued on the main thread instead of run inline, so it happens
					// after this callback finishes setting the adapter.
					ThreadUtil.executeOnMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							checkShouldAutoOpenList();
						}
					});
				}
				else if(mListener != null)
				{
					mListener.onNoCamerasFound();
				}
			}



			@Override
			protected void onFailedAction(VueErrorResponse errorResponse)
			{
				removeVueCallback(this);
				mProgressBar.setVisibility(View.GONE);
				mCameraListView.setEnabled(true);
				mSwipeRefreshLayout.setRefreshing(false);
				// The error text from the server is shown as-is. The previous list, if any, stays
				// on screen.
				DialogUtil.showSimpleToast(getActivity(), errorResponse.errorMessage);
			}
		};
		addVueCallback(getCamerasCallback);
		VueClient.sharedInstance().getCameras(getCamerasCallback);

		// This runs right after the request is sent, whatever the result of the load.
		SettingsUtil.sharedInstance().updateModeSetting();
	}



	/**
	 * Either outcome of clearing the tokens leads into registerNotificationTokenIfNeedsTo. A
	 * failure leaves the needs-remove flag set, so the clear is tried again on the next load.
	 */
	private void removeLastNotificationTokenIfNeedsTo()
	{
		if(SettingsUtil.sharedInstance().isNeedsRemoveLastPushToken())
		{
			VueCallback<VueResponse> removeLastPushTokenCallback = new VueCallback<VueResponse>()
			{
				@Override
				public void onSuccessAction(VueResponse vueResponse)
				{
					removeVueCallback(this);
					Log.i(TAG, "Successfully cleared push notification tokens for user");
					SettingsUtil.sharedInstance().setNeedsRemoveLastPushToken(false);
					// Blanks the stored last token once the server has cleared the old ones.
					SettingsUtil.sharedInstance().setLastPushToken("");
					registerNotificationTokenIfNeedsTo(); // Chain into setting the new token if needs to
				}



				@Override
				public void onFailedAction(VueErrorResponse errorResponse)
				{
					removeVueCallback(this);
					Log.e(TAG, "Could not add notifications token : " + errorResponse.errorMessage);
					registerNotificationTokenIfNeedsTo(); // Chain into setting the new token if needs to
				}
			};
			addVueCallback(removeLastPushTokenCallback);
			VueClient.sharedInstance().clearNotificationTokens(removeLastPushTokenCallback);
		}
		else
		{
			registerNotificationTokenIfNeedsTo();
		}
	}



	/**
	 * Sends the token only when the send flag is set and a token exists. On failure the flag stays
	 * set, so the next load retries.
	 */
	private void registerNotificationTokenIfNeedsTo()
	{
		if(SettingsUtil.sharedInstance().doesNeedSendPushToken() &&
		   !TextUtils.isEmpty(SettingsUtil.sharedInstance().getPushToken()))
		{
			VueCallback<VueResponse> addPushNotificationCallback = new VueCallback<VueResponse>()
			{
				@Override
				public void onSuccessAction(VueResponse vueResponse)
				{
					removeVueCallback(this);
					Log.i(TAG, "Successfully registered push notification token with server");
					SettingsUtil.sharedInstance().setLastPushToken(SettingsUtil.sharedInstance().getPushToken());
					SettingsUtil.sharedInstance().setNeedsSendPushToken(false);
				}



				@Override
				public void onFailedAction(VueErrorResponse errorResponse)
				{
					removeVueCallback(this);
					Log.e(TAG, "Could net add notifications token : " + errorResponse.errorMessage);
				}
			};
			addVueCallback(addPushNotificationCallback);
			VueClient.sharedInstance().setNotificationToken(SettingsUtil.sharedInstance().getPushToken(),
															addPushNotificationCallback);
		}
	}



	/**
	 * For example, a camera at "sleeping" becomes "online" and the list redraws. A camera already
	 * "online", or an unknown id, causes no redraw.
	 */
	private void onCameraAnnounced(String cameraId)
	{
		if(mCameras == null || mCameras.size() == 0)
		{
			return;
		}

		boolean updated = false;
		synchronized(mCameraLock)
		{
			for(VueCamera eachCamera : mCameras)
			{
				if(eachCamera.identifier.equals(cameraId))
				{
					if(!eachCamera.status.equals("online"))
					{
						eachCamera.status = "online";
						updated = true;
					}

					break;
				}
			}
		}

		if(updated)
		{
			mCameraListAdapter.notifyDataSetChanged();
		}
	}



	/**
	 * Both results are discarded, so the call only fills CameraSettingsCache.
	 */
	private void updateSettingsCacheForCamera(String cameraId)
	{
		CameraSettingsCache.sharedInstance().retrieveCameraSettings(cameraId, new VueCallback<GetCameraSettingsResponse>()
		{
			@Override
			protected void onSuccessAction(GetCameraSettingsResponse response)
			{
			}



			@Override
			protected void onFailedAction(VueErrorResponse errorResponse)
			{
			}
		});
	}



	/**
	 * The linear scan leaves cameraPosition equal to the list size when no id matches. For
	 * example, with 3 cameras and an unknown id the position is 3, fails the check below, and
	 * nothing is removed.
	 */
	@Subscribe
	public void onCameraDeletedNotification(CameraDeletedNotification cameraDeletedNotification)
	{
		if(mCameras == null || mCameras.size() <= 0)
		{
			return;
		}

		int cameraPosition = 0;
		for(VueCamera eachCamera : mCameras)
		{
			if(eachCamera.identifier.equals(cameraDeletedNotification.getDeletedCameraId()))
			{
				break;
			}

			cameraPosition++;
		}

		if(cameraPosition < mCameras.size())
		{
			mCameras.remove(cameraPosition);
			mCameraListAdapter.notifyDataSetChanged();
		}
	}



	@Subscribe
	public void onCameraNameChanged(CameraNameChangedNotification cameraNameChangedNotification)
	{
		if(mCameras == null || mCameras.size() <= 0)
		{
			return;
		}

		// Only the first matching camera is renamed. The adapter is rebuilt even when no camera
		// matched.
		for(VueCamera eachCamera : mCameras)
		{
			if(eachCamera.identifier.equals(cameraNameChangedNotification.getCameraId()))
			{
				eachCamera.name = cameraNameChangedNotification.getCameraName();
				break;
			}
		}

		mCameraListAdapter = new CameraListAdapter(getActivity(), mCameras);
		mCameraListAdapter.setOnCameraClickListener(new CameraListAdapter.OnCameraClickListener()
		{
			@Override
			public void onCameraClicked(int position)
			{
				YourCamerasFragment.this.onCameraClicked(mCameras.get(position));
			}
		});
		mCameraListView.setAdapter(mCameraListAdapter);
		mCameraListAdapter.notifyDataSetChanged();
	}




	/**
	 * Implemented by the host activity; onAttach picks it up from the context.
	 */
	public interface Listener
	{

		void onCameraClicked(VueCamera vueCamera, boolean shouldWakeCamera);


		/**
		 * Called only when a successful load returns a null or empty camera list, and only if a
		 * listener is attached.
		 */
		void onNoCamerasFound();
	}
}
