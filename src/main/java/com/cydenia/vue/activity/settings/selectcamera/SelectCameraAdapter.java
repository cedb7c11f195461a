package com.cydenia.vue.activity.settings.selectcamera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vuesdk.model.VueCamera;

import java.util.ArrayList;

/**
 * One row per camera, showing its name; the row position is the index in the given list.
 */
public class SelectCameraAdapter extends ArrayAdapter<VueCamera> {

    public SelectCameraAdapter(Activity activity, ArrayList<VueCamera> cameras) {
        super(activity, R.layout.setting_text_item_layout, cameras);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of setting_text_item_layout must be a TextView. The camera name replaces the
        // toString() text ArrayAdapter put there.
        TextView nameTextView = (TextView) super.getView(position, convertView, parent);
        nameTextView.setText(getItem(position).name);
        return nameTextView;
    }
}
