/*
 * Lists the cached cameras with a swipe-to-delete button, forwards taps to the host and carries
 * out deletions. initList fills mCameras from CameraCache and binds it to the adapter; it runs
 * when the view is created and again on each CameraNameChangedNotification, which arrives only
 * while the fragment is registered on the bus between onAttach and onDetach. A tap passes the
 * camera at that position to the Listener. A swipe button asks for confirmation, then deleteCamera
 * deprovisions the camera through VueClient while the list is disabled and a progress bar shows.
 * On success the camera leaves the list and the cache and a CameraDeletedNotification is posted;
 * on failure the list is just re-enabled.
 */
package com.cydenia.vue.activity.settings.selectcamera;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.squareup.otto.Subscribe;
import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.busnotifications.CameraDeletedNotification;
import com.cydenia.vue.busnotifications.CameraNameChangedNotification;
import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.util.BusNotificationUtils;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.VueCamera;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;

import java.util.ArrayList;

/**
 * Fragment for displaying a select camera list
 */

public class SelectCameraFragment extends VueBaseFragment {
    private static final String TAG = SelectCameraFragment.class.getSimpleName();

    public static SelectCameraFragment createInstance() {
        return new SelectCameraFragment();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_select_camera;
    }

    @Override
    protected String getDisplayTitle() {
        return getString(R.string.select_camera_title);
    }

    private SelectCameraAdapter mSelectCameraAdapter;
    private SwipeMenuListView mSelectCameraListView;
    /**
     * Backs the adapter; list positions from clicks and swipes index straight into this list.
     */
    private ArrayList<VueCamera> mCameras;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            mSelectCameraListView = view.findViewById(R.id.select_camera_list_view);
            // The menu creator is attached before initList sets the adapter.
            mSelectCameraListView.setMenuCreator(mSwipeMenuCreator);
            mSelectCameraListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    onCameraItemClicked(position);
                }
            });
            mSelectCameraListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                // buttonIndex is ignored because the creator adds a single item, the delete
                // button.
                public boolean onMenuItemClick(int listItemPosition, SwipeMenu swipeMenu, int buttonIndex) {
                    onDeleteCameraClicked(listItemPosition);
                    return true;
                }
            });
            mSelectCameraListView.setClickable(true);
            // Called after the listeners are attached, so the first population is the same path
            // used on name changes.
            initList();
        }

        return view;
    }

    private void onDeleteCameraClicked(int position) {
        VueCamera theCamera = null;
        // An out-of-range position leaves theCamera null and shows no dialog.
        if (position >= 0 && position < mCameras.size()) {
            theCamera = mCameras.get(position);
        }

        if (theCamera != null) {
            // A final copy is needed so the dialog's anonymous listener can capture it.
            final VueCamera cameraToDelete = theCamera;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            // The title and message format strings both receive the camera name; Cancel has no
            // listener and only closes the dialog.
            dialogBuilder.setTitle(String.format(getString(R.string.delete_camera_title), theCamera.name))
                    .setMessage(String.format(getString(R.string.delete_camera_message), theCamera.name))
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deleteCamera(cameraToDelete);
                }
            }).setNeutralButton("Cancel", null).show();
        }
    }

    private void deleteCamera(final VueCamera camera) {
        // The list is disabled so no further taps or swipes act on it while the request is
        // pending; both callback branches re-enable it.
        mSelectCameraListView.setEnabled(false);
        getVueActivity().showProgressBar();
        // Callback for deleting the camera
        VueCallback<VueResponse> deleteCameraCallback = new VueCallback<VueResponse>(){
            @Override
            protected void onSuccessAction(VueResponse response) {
                // Each branch removes this callback, matching the addVueCallback made before the
                // request.
                removeVueCallback(this);
                Log.i(TAG, "Camera successfully deleted");

                getVueActivity().hideProgressBar();

                // Remove camera from list
                mCameras.remove(camera);
                mSelectCameraAdapter.notifyDataSetChanged();

                // Delete camera in the cache
                CameraCache.sharedInstance().removeCamera(camera.identifier);

                mSelectCameraListView.setEnabled(true);

                // Post deleted notification
                BusNotificationUtils.sharedInstance().postEvent(new CameraDeletedNotification(camera.identifier));
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                removeVueCallback(this);
                Log.e(TAG, "camera delete failed:" + errorResponse);
                getVueActivity().hideProgressBar();
                mSelectCameraListView.setEnabled(true);
            }
        };
        // The callback is added before the request is sent, so it is already tracked when a
        // response comes back.
        addVueCallback(deleteCameraCallback);
        VueClient.sharedInstance().deprovisionCamera(camera.identifier, deleteCameraCallback);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        BusNotificationUtils.sharedInstance().register(this);

        if (context instanceof Listener) {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusNotificationUtils.sharedInstance().unregister(this);

        mListener = null;
    }

    private void initList() {
        // Each call replaces the list and creates a new adapter instead of updating the old one.
        mCameras = CameraCache.sharedInstance().getCameras();
        mSelectCameraAdapter = new SelectCameraAdapter(getActivity(), mCameras);
        mSelectCameraListView.setAdapter(mSelectCameraAdapter);
        mSelectCameraAdapter.notifyDataSetChanged();
    }

    private void onCameraItemClicked(int index) {
        // No bounds check here; the index comes from the list view's own click position.
        final VueCamera camera = mCameras.get(index);
        if (mListener != null) {
            mListener.onCameraSelected(camera);
        }
    }

    public interface Listener {
        void onCameraSelected(VueCamera camera);
    }
    Listener mListener;

    /**
     * Otto delivers this only while the fragment is registered; reloading from the cache makes a
     * renamed camera show its new name.
     */
    @Subscribe
    public void onCameraNameChanged(CameraNameChangedNotification cameraNameChangedNotification) {
        initList();
    }

    // Swipe menu creator for each list view item
    private SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {
            // Create right delete button when swiping to the left
            SwipeMenuItem deleteItem = new SwipeMenuItem(getContext());
            // Red background for the delete button; its width reuses the setting_layout_height
            // dimension.
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
            deleteItem.setWidth(getResources().getDimensionPixelSize(R.dimen.setting_layout_height));
            deleteItem.setIcon(R.mipmap.push_to_talk_exit);
            menu.addMenuItem(deleteItem);
        }
    };
}
