package com.cydenia.vue.activity.settings.camerasettings.enumsetting;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.cydenia.vue.R;

/**
 * One row per value of an enum setting; the row position is the value's index.
 */
public class EnumSettingAdapter extends ArrayAdapter<String> {

    public EnumSettingAdapter(Activity activity, String[] values) {
        // The row layout's root must be a TextView. Each value is shown as its own text.
        super(activity, R.layout.setting_text_item_layout, values);
    }
}
