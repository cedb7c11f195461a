/*
 * Screen with two buttons that report the chosen camera connection type to the hosting activity
 * through Listener. The listener is taken from the context on attach only when the context
 * implements the interface, and it is cleared on detach. Taps while detached, or under a host that
 * is not a listener, do nothing.
 */
package com.cydenia.vue.activity.cameras.addcamera;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;

/**
 * Two buttons: an Ethernet camera or a Wi-Fi camera.
 */
public class ChooseCameraTypeFragment extends VueBaseFragment
{
	private Listener mListener;

	public interface Listener
	{
		void onEthernetClicked();
		void onWifiClicked();
	}

	public static ChooseCameraTypeFragment createInstance()
	{
		return new ChooseCameraTypeFragment();
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.fragment_choose_camera_type;
	}

	@Override
	protected String getDisplayTitle()
	{
		return getString(R.string.drawer_add_camera);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null)
		{
			// Both buttons are wired only when the base class inflated a view.
			view.findViewById(R.id.ethernet_button).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mListener != null)
					{
						mListener.onEthernetClicked();
					}
				}
			});
			view.findViewById(R.id.wifi_button).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mListener != null)
					{
						mListener.onWifiClicked();
					}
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
		// Clearing the reference stops calls into an activity this fragment no longer belongs to.
		mListener = null;
	}
}
