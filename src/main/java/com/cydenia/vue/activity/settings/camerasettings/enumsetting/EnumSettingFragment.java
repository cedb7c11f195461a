/*
 * Lists the values handed in through the fragment arguments and reports the tapped position to the
 * hosting activity. createInstance packs camera id, camera name, values and setting id into the
 * argument bundle. onCreateView unpacks them, binds the values to an EnumSettingAdapter and routes
 * item clicks to onValueItemClicked. That method forwards the index to the Listener captured in
 * onAttach, and only if the host implements Listener. onDetach unregisters from the shared bus and
 * clears the listener, so later clicks are dropped.
 */
package com.cydenia.vue.activity.settings.camerasettings.enumsetting;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.util.BusNotificationUtils;

/**
 * Fragment for choosing a custom camera setting
 */

public class EnumSettingFragment extends VueBaseFragment {
    private static final String TAG = EnumSettingFragment.class.getSimpleName();

    // Arguments
    public static final String ARG_ENUM_VALUES = "enum_values";
    public static final String ARG_CAMERA_ID = "camera_id";
    public static final String ARG_CAMERA_NAME = "camera_name;";
    public static final String ARG_SETTING_ID = "setting_id";

    private String mCameraId;
    private String mCameraName;
    private String[] mEnumValues;
    private String mSettingId;

    private ListView mEnumValuesListView;
    private EnumSettingAdapter mEnumValuesAdapter;

    /**
     * Values travel in the argument bundle rather than constructor parameters, because the
     * framework keeps a fragment's arguments when it recreates the fragment.
     */
    public static EnumSettingFragment createInstance(String cameraId, String cameraName, String[] enumValues, String settingId) {
        EnumSettingFragment enumSettingFragment = new EnumSettingFragment();

        Bundle args = new Bundle();
        args.putString(ARG_CAMERA_ID, cameraId);
        args.putString(ARG_CAMERA_NAME, cameraName);
        args.putStringArray(ARG_ENUM_VALUES, enumValues);
        args.putString(ARG_SETTING_ID, settingId);
        enumSettingFragment.setArguments(args);

        return enumSettingFragment;
    }

    @Override
    protected String getDisplayTitle() {
        return getString(R.string.camera_settings_title);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_enum_setting;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binding happens only when the base class produced a view; a null view is returned
        // unchanged with nothing set up.
        if (view != null) {
            Bundle args = getArguments();
            // Without arguments there is nothing to list, so the host activity is finished; the
            // inflated view is still returned.
            if (args == null) {
                Log.e(TAG, "args cannot be null for EnumSettingFragment");
                getVueActivity().finish();
            }
            else {
                mCameraId = args.getString(ARG_CAMERA_ID);
                mCameraName = args.getString(ARG_CAMERA_NAME);
                mEnumValues = args.getStringArray(ARG_ENUM_VALUES);
                mSettingId = args.getString(ARG_SETTING_ID);

                mEnumValuesListView = view.findViewById(R.id.enum_values_list_view);
                // The list position matches the index into mEnumValues, which is the number
                // reported through onSettingChosen.
                mEnumValuesAdapter = new EnumSettingAdapter(getActivity(), mEnumValues);
                mEnumValuesListView.setAdapter(mEnumValuesAdapter);
                // The click handler's view parameter shadows the outer view; only position is
                // used.
                mEnumValuesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        onValueItemClicked(position);
                    }
                });
                mEnumValuesAdapter.notifyDataSetChanged();
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration with the shared bus happens here and is undone in onDetach, so the two must
        // stay paired.
        BusNotificationUtils.sharedInstance().register(this);

        // A host that does not implement Listener leaves mListener null, and taps then do nothing.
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

    private void onValueItemClicked(int position) {
        // The null check covers taps that arrive after onDetach or under a host without a
        // listener.
        if (mListener != null) {
            mListener.onSettingChosen(position);
        }
    }

    public interface Listener {
        void onSettingChosen(int valueIndex);
    }
    private Listener mListener;
}
