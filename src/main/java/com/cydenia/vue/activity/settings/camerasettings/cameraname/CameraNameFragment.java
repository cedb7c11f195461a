/*
 * Edits one camera's name, starting from the name passed in the arguments. Enter on the field
 * submits it: an empty name shows an alert, and any other name goes to renameCamera, which sends
 * it through VueClient. On success the new name is written to CameraCache, then a
 * CameraNameChangedNotification is posted on the bus, then the host Listener is told. On failure
 * the server message is shown and the field keeps its text.
 */
package com.cydenia.vue.activity.settings.camerasettings.cameraname;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.busnotifications.CameraNameChangedNotification;
import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.util.BusNotificationUtils;
import com.cydenia.vue.util.DialogUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;

public class CameraNameFragment extends VueBaseFragment
{
	public static final String ARG_CAMERA_ID = "camera_id";
	public static final String ARG_CAMERA_NAME = "camera_name";

	private String mCameraId;
	private EditText mCameraNameEditText;
	private Listener mListener;

	public interface Listener
	{
		void onCameraRenamed();
	}

	public static CameraNameFragment createInstance(String cameraId, String cameraName)
	{
		CameraNameFragment fragment = new CameraNameFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CAMERA_ID, cameraId);
		args.putString(ARG_CAMERA_NAME, cameraName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected String getDisplayTitle()
	{
		return getString(R.string.camera_name_title);
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.fragment_camera_name;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null)
		{
			mCameraId = getArguments().getString(ARG_CAMERA_ID);

			mCameraNameEditText = view.findViewById(R.id.camera_name_edit_text);
			mCameraNameEditText.setText(getArguments().getString(ARG_CAMERA_NAME));
			mCameraNameEditText.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Consume the "enter" key; act on its key-up event
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						if (event.getAction() == KeyEvent.ACTION_UP)
						{
							onDonePressed();
						}
						return true;
					}
					return false;
				}
			});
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

	private void onDonePressed()
	{
		String name = mCameraNameEditText.getText().toString();
		// Only an empty name is refused; a name of spaces alone passes TextUtils.isEmpty and is
		// sent.
		if (!TextUtils.isEmpty(name))
		{
			renameCamera(name);
		}
		else
		{
			DialogUtil.showSimpleAlert(getActivity(), getString(R.string.camera_name_title), getString(R.string.provision_camera_enter_name_dialog_message));
		}
	}

	/**
	 * name is final so that the callback can store and post exactly the name that was sent.
	 */
	private void renameCamera(final String name)
	{
		VueCallback<VueResponse> renameCameraCallback = new VueCallback<VueResponse>()
		{
			@Override
			protected void onSuccessAction(VueResponse response)
			{
				removeVueCallback(this);
				// The cache is updated before the notification, so subscribers that read
				// CameraCache see the new name.
				CameraCache.sharedInstance().updateCameraName(mCameraId, name);
				BusNotificationUtils.sharedInstance().postEvent(new CameraNameChangedNotification(mCameraId, name));
				// If the fragment detached while the request ran, only the close is skipped; the
				// cache and the notification still update.
				if (mListener != null)
				{
					mListener.onCameraRenamed();
				}
			}

			@Override
			protected void onFailedAction(VueErrorResponse error)
			{
				removeVueCallback(this);
				// Nothing changes locally on failure, so the user can correct the name and press
				// Enter again.
				DialogUtil.showSimpleAlert(getActivity(), getString(R.string.camera_name_title), error.errorMessage);
			}
		};

		// Registered before the call so that the base fragment holds it while the request runs;
		// each outcome removes it.
		addVueCallback(renameCameraCallback);
		VueClient.sharedInstance().renameCamera(mCameraId, name, renameCameraCallback);
	}
}
