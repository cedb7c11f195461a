/*
 * Base fragment for screens hosted by VueBaseActivity. onCreateView sets the host's title from
 * getDisplayTitle and inflates the subclass layout, and onAttach keeps the host as a BaseListener
 * when it implements that interface. onDetach cancels every callback registered through the add
 * methods. The callback lists are created in onCreateView, so add and remove calls belong after
 * that point.
 */
package com.cydenia.vue.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydenia.vue.model.CancelableCallback;
import com.cydenia.vuesdk.callbacks.VueCallback;

import java.util.ArrayList;

public abstract class VueBaseFragment extends Fragment
{
	private static final String TAG = VueBaseFragment.class.getSimpleName();

	public interface BaseListener
	{
		void gotoSignIn();
	}
	
	private BaseListener mBaseListener;
	/**
	 * Both lists are package-private and created in onCreateView. They are null before then, and
	 * also when onCreateView returns early.
	 */
	ArrayList<CancelableCallback> mP2PCallbacks;
	ArrayList<VueCallback> mVueCallbacks;

	// Subclasses override this to supply the action bar title
	protected String getDisplayTitle()
	{
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// With no container nothing is inflated, and the callback lists and title are left
		// untouched.
		if (container == null)
		{
			return null;
		}

		mP2PCallbacks = new ArrayList<>();
		mVueCallbacks = new ArrayList<>();

		// getVueActivity returns null when the host is not a VueBaseActivity, so this line expects
		// such a host.
		getVueActivity().setTitle(getDisplayTitle());

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(getLayoutResourceId(), container, false);
	}

	protected abstract int getLayoutResourceId();

	public VueBaseActivity getVueActivity()
	{
		Activity activity = getActivity();
		if (activity instanceof VueBaseActivity)
		{
			return (VueBaseActivity) activity;
		}
		return null;
	}
	
	public void addVueCallback(VueCallback cancellableVueCallback) {
		mVueCallbacks.add(cancellableVueCallback);
	}
	
	public void removeVueCallback(VueCallback cancellableVueCallback) {
		mVueCallbacks.remove(cancellableVueCallback);
	}

	public void addCallback(CancelableCallback cancelableCallback) {
		mP2PCallbacks.add(cancelableCallback);
	}

	public void removeCallback(CancelableCallback cancelableCallback) {
		mP2PCallbacks.remove(cancelableCallback);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// mBaseListener stays null when the host does not implement BaseListener.
		if (context instanceof BaseListener)
		{
			mBaseListener = (BaseListener) context;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cancels every callback registered since onCreateView, in insertion order, as the
		// fragment leaves its host.
		for (CancelableCallback eachCallback : mP2PCallbacks) {
			eachCallback.cancel();
		}
		for (VueCallback eachCallback : mVueCallbacks) {
			eachCallback.cancel();
		}
		mBaseListener = null;
	}

	/**
	 * Runs the given runnable immediately; the failure callback is not used here.
	 * @param runnable The runnable to run
	 * @param onFailedCallback Callback for a failed connection
	 */
	public void postConnectedRunnable(Runnable runnable, CancelableCallback onFailedCallback) {
		runnable.run();
	}
	
	public boolean onBackPressed()
	{
		return false;
	}
}
