/*
 * Lists one camera's settings, fetched through CameraSettingsCache, in a CameraSettingsAdapter
 * that also gets the camera name. Row callbacks arrive through mSettingItemListener. A changed
 * value is written into the VueSetting's state and sent with updateSetting, while the camera-name
 * row and enum rows are passed to the host Listener. Those screens report back either by returning
 * an enum index through onEnumValueChosenForSetting or by posting a CameraNameChangedNotification
 * on the bus. The fragment is registered on the bus from attach to detach, so a rename made
 * elsewhere updates the name row. Each request's callback is registered with addVueCallback before
 * the call and removed when it answers.
 */
package com.cydenia.vue.activity.settings.camerasettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.busnotifications.CameraNameChangedNotification;
import com.cydenia.vue.cache.CameraSettingsCache;
import com.cydenia.vue.ui.InterchangableSettingItem;
import com.cydenia.vue.util.BusNotificationUtils;
import com.cydenia.vue.util.DialogUtil;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.VueCamera;
import com.cydenia.vuesdk.model.response.GetCameraSettingsResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;
import com.cydenia.vuesdk.model.setting.VueSetting;

import java.util.ArrayList;

/**
 * One camera's settings from the server: row 0 is its name, then the allowed settings. A changed
 * value is sent to the server at once.
 */
public class CameraSettingsFragment extends VueBaseFragment
{
	public static final String ARG_CAMERA_ID = "camera_id";
	public static final String ARG_CAMERA_NAME = "camera_name";

	private String mCameraId;
	private String mCameraName;

	private ListView mSettingsListView;
	private CameraSettingsAdapter mCameraSettingsAdapter;
	private Listener mListener;

	public interface Listener
	{
		void onSettingSelected(VueCamera vueCamera);
		void onCameraNameSelected(String cameraId, String cameraName);
		void openEnumSetting(String cameraId, String cameraName, String[] enumValues, String settingId);
	}

	public static CameraSettingsFragment createInstance(String cameraId, String cameraName)
	{
		CameraSettingsFragment fragment = new CameraSettingsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CAMERA_ID, cameraId);
		args.putString(ARG_CAMERA_NAME, cameraName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected String getDisplayTitle()
	{
		return getString(R.string.camera_settings_title);
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.fragment_camera_settings;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null)
		{
			// Arguments are read here, and mCameraId must be set before loadSettings uses it.
			mCameraId = getArguments().getString(ARG_CAMERA_ID);
			mCameraName = getArguments().getString(ARG_CAMERA_NAME);

			mSettingsListView = view.findViewById(R.id.camera_settings_list_view);
			loadSettings();
		}
		return view;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Registering in onAttach and unregistering in onDetach pairs the two, so rename
		// notifications arrive for the fragment's whole attached life, even before the adapter
		// exists.
		BusNotificationUtils.sharedInstance().register(this);

		if (context instanceof Listener)
		{
			mListener = (Listener) context;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		BusNotificationUtils.sharedInstance().unregister(this);

		mListener = null;
	}

	private void loadSettings()
	{
		VueCallback<GetCameraSettingsResponse> getSettingsCallback = new VueCallback<GetCameraSettingsResponse>()
		{
			@Override
			protected void onSuccessAction(GetCameraSettingsResponse response)
			{
				removeVueCallback(this);
				getVueActivity().hideProgressBar();

				// An empty list stands in for missing data or a missing settings list, so the
				// adapter is built even when the response has no settings.
				ArrayList<VueSetting> settings = new ArrayList<>();
				if (response.data != null && response.data.cameraSettings != null)
				{
					settings = response.data.cameraSettings;
				}
				// A fresh adapter on each load drops local edits in favour of the server's values,
				// and the item listener must be set on it again.
				mCameraSettingsAdapter = new CameraSettingsAdapter(getActivity(), settings, mCameraName);
				mCameraSettingsAdapter.setSettingItemListener(mSettingItemListener);
				mSettingsListView.setAdapter(mCameraSettingsAdapter);
			}

			@Override
			protected void onFailedAction(VueErrorResponse error)
			{
				removeVueCallback(this);
				getVueActivity().hideProgressBar();
				DialogUtil.showSimpleToast(getActivity(), error.errorMessage);
			}
		};

		// The progress bar is shown before the request and hidden in both outcomes.
		getVueActivity().showProgressBar();
		addVueCallback(getSettingsCallback);
		CameraSettingsCache.sharedInstance().retrieveCameraSettings(mCameraId, getSettingsCallback);
	}

	/**
	 * Sends the setting's new state; if the server refuses it, the message shows and the settings
	 * are read again, so the screen shows what the server holds.
	 */
	private void updateSetting(VueSetting setting)
	{
		VueCallback<VueResponse> updateSettingCallback = new VueCallback<VueResponse>()
		{
			@Override
			protected void onSuccessAction(VueResponse response)
			{
				// On success the local state already matches what was sent, so only the callback
				// is removed.
				removeVueCallback(this);
			}

			@Override
			protected void onFailedAction(VueErrorResponse error)
			{
				removeVueCallback(this);
				DialogUtil.showSimpleToast(getActivity(), error.errorMessage);
				loadSettings();
			}
		};

		addVueCallback(updateSettingCallback);
		CameraSettingsCache.sharedInstance().updateSettingOnServer(mCameraId, setting, updateSettingCallback);
	}

	/**
	 * The index comes back from EnumSettingActivity; an enum setting's state is the index of its
	 * choice.
	 */
	public void onEnumValueChosenForSetting(String settingId, int index)
	{
		// The adapter is null until the first load succeeds; a missing adapter or an unknown id
		// makes the call do nothing.
		VueSetting setting = mCameraSettingsAdapter != null ? mCameraSettingsAdapter.getSettingItemForId(settingId) : null;
		if (setting != null)
		{
			// Example: choosing the third value stores state "2".
			setting.state = String.valueOf(index);
			// The list is redrawn before the request, so the choice shows at once.
			mCameraSettingsAdapter.notifyDataSetChanged();
			updateSetting(setting);
		}
	}

	@Subscribe
	public void onCameraNameChanged(CameraNameChangedNotification cameraNameChangedNotification)
	{
		if (cameraNameChangedNotification.getCameraId().equals(mCameraId))
		{
			// The name is kept even when there is no adapter yet, so the next load uses the new
			// name.
			mCameraName = cameraNameChangedNotification.getCameraName();
			if (mCameraSettingsAdapter != null)
			{
				mCameraSettingsAdapter.updateCameraName(mCameraName);
				mCameraSettingsAdapter.notifyDataSetChanged();
			}
		}
	}

	private InterchangableSettingItem.Listener mSettingItemListener = new InterchangableSettingItem.Listener()
	{
		@Override
		public void onValueChangedAction(InterchangableSettingItem interchangableSettingItem)
		{
			VueSetting setting = interchangableSettingItem.getSetting();
			// The edited value is copied into the setting object the adapter holds, so the row
			// keeps showing it; a refusal from the server reloads the list.
			setting.state = interchangableSettingItem.getValueAsString();
			updateSetting(setting);
		}

		@Override
		public void onClickAction(InterchangableSettingItem interchangableSettingItem)
		{
			// Only the camera name row opens an editor; other text settings are shown as they are.
			if ("cameraName".equals(interchangableSettingItem.getSetting().identifier) && mListener != null)
			{
				mListener.onCameraNameSelected(mCameraId, mCameraName);
			}
		}

		@Override
		public void openEnumSetting(InterchangableSettingItem interchangableSettingItem, String[] choices)
		{
			if (mListener != null)
			{
				// The setting's identifier goes along so that the chosen index can be matched back
				// in onEnumValueChosenForSetting.
				mListener.openEnumSetting(mCameraId, mCameraName, choices, interchangableSettingItem.getSetting().identifier);
			}
		}
	};
}
