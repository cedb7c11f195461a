package com.cydenia.vue.activity.cameras.addcamera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.model.DiscoveredCamera;

import java.util.ArrayList;

/**
 * One row per discovered camera, showing its name; the row position is the index in the given
 * list.
 */
public class FoundCamerasListAdapter extends ArrayAdapter<DiscoveredCamera> {

    public FoundCamerasListAdapter(Activity activity, ArrayList<DiscoveredCamera> cameras) {
        super(activity, R.layout.found_camera_list_item, cameras);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView. ArrayAdapter fills it with toString(), and the
        // camera name replaces that text.
        TextView nameTextView = (TextView) super.getView(position, convertView, parent);
        nameTextView.setText(getItem(position).cameraName);
        return nameTextView;
    }
}
