/*
 * Runs the camera search automatically on the Wi-Fi setup path and offers help if nothing is
 * found. The search starts as soon as the view is created, and an assistance dialog is scheduled
 * 20 seconds later. The first discovered camera cancels the dialog, and so does detaching. The
 * dialog's cancel choice goes to the host through WifiListener.
 */
package com.cydenia.vue.activity.cameras.addcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.cydenia.vue.R;
import com.cydenia.vue.busnotifications.CameraDiscoveredNotification;
import com.cydenia.vue.busnotifications.SystemTickEvent;
import com.cydenia.vue.model.RunnableCancelable;
import com.cydenia.vue.util.ThreadUtil;

public class AddWifiCameraFragment extends AddCameraFragment
{
	private static final String TAG = AddWifiCameraFragment.class.getSimpleName();

	private static final long SHOW_ASSISTANCE_DIALOG_TIME_MILLIS = 20000;

	private RunnableCancelable mShowAssistanceDialogRunnable;
	private WifiListener mAddWifiCameraListener;

	public static AddWifiCameraFragment createInstance()
	{
		return new AddWifiCameraFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View returnValue = super.onCreateView(inflater, container, savedInstanceState);
		if (returnValue != null)
		{
			// Starts the search without a button press, using a 400 ms pulse delay instead of the
			// 50 ms a tap uses.
			onSearchButtonClicked(400);

			// show the assistance dialog after a delay unless cancelled
			mShowAssistanceDialogRunnable = new RunnableCancelable()
			{
				@Override
				protected void runIfNotCancelled()
				{
					showAssistanceDialog();
				}
			};
			ThreadUtil.executeOnMainThreadDelayed(mShowAssistanceDialogRunnable, SHOW_ASSISTANCE_DIALOG_TIME_MILLIS);
		}
		return returnValue;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof WifiListener)
		{
			mAddWifiCameraListener = (WifiListener) context;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cancelling here stops the delayed dialog from opening for a fragment that has no
		// activity.
		if (mShowAssistanceDialogRunnable != null)
		{
			mShowAssistanceDialogRunnable.cancel();
			mShowAssistanceDialogRunnable = null;
		}
		mAddWifiCameraListener = null;
	}

	private void showAssistanceDialog()
	{
		// Uses getActivity, so it must run only while the fragment is attached; onDetach cancels
		// the scheduled runnable so this holds.
		new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.add_wifi_camera_assistance_dialog_title))
			.setMessage(getString(R.string.add_wifi_camera_assistance_dialog_message))

			// try again: just dismiss and keep searching
			.setPositiveButton(getString(R.string.add_wifi_camera_assistance_dialog_try_again),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				})

			// cancel
			.setNeutralButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Passes the choice to the host; with AddWifiCameraActivity as host this
						// finishes the screen, and nothing happens if the host does not implement
						// WifiListener.
						onCancelClicked();
					}
				}).show();
	}

	private void onTryAgainClicked()
	{
		if (mAddWifiCameraListener != null)
		{
			mAddWifiCameraListener.onTryAgainClicked();
		}
	}

	private void onCancelClicked()
	{
		if (mAddWifiCameraListener != null)
		{
			mAddWifiCameraListener.onCancelClicked();
		}
	}

	@Subscribe
	public void onCameraDiscoveredEvent(CameraDiscoveredNotification notification)
	{
		super.onCameraDiscoveredEvent(notification);
		// This check runs after the base handler, which adds a camera only while searching, so a
		// non-empty list means at least one result was accepted.
		if (mDiscoveredCameras != null && mDiscoveredCameras.size() > 0)
		{
			// we found a camera, no need for assistance dialog
			if (mShowAssistanceDialogRunnable != null)
			{
				mShowAssistanceDialogRunnable.cancel();
				mShowAssistanceDialogRunnable = null;
			}
		}
	}

	@Subscribe
	public void onSystemTickEvent(SystemTickEvent event)
	{
		super.onSystemTickEvent(event);
	}

	public interface WifiListener
	{
		void onTryAgainClicked();
		void onCancelClicked();
	}
}
