/*
 * Supplies the rows of the camera settings list. The constructor builds mItems with a synthetic
 * editable text setting for the camera name at index 0. After it come the incoming settings whose
 * identifier is listed in VueConstants.sAllowedSettingIds, in their original order. getView binds
 * each setting to an InterchangableSettingItem, converting its string state by setting type, and
 * hands on the listener given to setSettingItemListener. updateCameraName edits the first entry in
 * place, and getSettingItemForId finds entries by identifier.
 */
package com.cydenia.vue.activity.settings.camerasettings;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydenia.vue.R;
import com.cydenia.vue.VueConstants;
import com.cydenia.vue.ui.InterchangableSettingItem;
import com.cydenia.vuesdk.VueSDKConstants;
import com.cydenia.vuesdk.model.setting.VueSetting;

import java.util.ArrayList;
import java.util.Arrays;

public class CameraSettingsAdapter extends BaseAdapter {

  @SuppressWarnings("unused")
  private static final String TAG = CameraSettingsAdapter.class.getSimpleName();

  private Activity mActivity;
  private ArrayList<VueSetting> mItems;
  private InterchangableSettingItem.Listener mSettingItemListener;

  /**
   * Stored as the row view's tag, so a recycled row reuses its cast reference.
   */
  private static class ViewHolder {
    public InterchangableSettingItem mSettingItem;
  }

  public CameraSettingsAdapter(Activity activity, ArrayList<VueSetting> settingItems,
                               String cameraName) {

    mActivity = activity;

    // We first add the cameraName "setting".
    mItems = new ArrayList<>(settingItems.size());
    VueSetting cameraNameSetting = new VueSetting();
    cameraNameSetting.type = VueSDKConstants.VueSettingType.VueSettingTypeText;
    cameraNameSetting.editable = true;
    // The "cameraName" identifier lets getSettingItemForId find this row the same way as any other
    // setting.
    cameraNameSetting.identifier = "cameraName";
    cameraNameSetting.name = "Camera Name";
    cameraNameSetting.state = cameraName;

    // store the cameraName for later update
    mItems.add(cameraNameSetting);

    // Only add the settings that are defined in our allowed setting ids
    for (VueSetting eachSetting : settingItems) {

      String eachSettingIdentifier = eachSetting.identifier;
      // Settings whose identifier is not in the allowed list are dropped, and the others keep
      // their incoming order.
      if (Arrays.asList(VueConstants.sAllowedSettingIds).contains(eachSettingIdentifier)) {
        mItems.add(eachSetting);
      }
    }
  }

  @Override
  public int getCount() {

    return mItems != null ? mItems.size() : 0;
  }

  @Override
  public Object getItem(int position) {

    return mItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Positions serve as ids, so an id names a slot, not a particular setting.
    return position;
  }

  public void updateCameraName(String newCameraName) {

    VueSetting setting = null;
    if (mItems != null && mItems.size() > 0) {
      // Index 0 is always the camera-name entry added in the constructor, and mItems always holds
      // it, so the name is updated without a search.
      setting = mItems.get(0);
    }

    if (setting != null) {
      setting.state = newCameraName;
    }
  }

  public void setSettingItemListener(InterchangableSettingItem.Listener listener) {

    mSettingItemListener = listener;
  }

  public VueSetting getSettingItemForId(String id) {

    for (VueSetting setting : mItems) {
      // The first matching identifier wins; the method returns null when none matches.
      if (setting.identifier.equals(id)) {
        return setting;
      }
    }
    return null;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    ViewHolder holder;
    if (convertView == null) {
      // The row layout's root must be an InterchangableSettingItem, because it is cast directly
      // below.
      vi = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate
        (R.layout.interchangable_setting_layout, parent, false);
      holder = new ViewHolder();
      holder.mSettingItem = (InterchangableSettingItem) vi;

      vi.setTag(holder);
    } else {
      holder = (ViewHolder) vi.getTag();
    }

    // Every field is set again on each call, because a recycled view still holds the previous
    // setting's values.
    VueSetting item = (VueSetting) getItem(position);
    VueSDKConstants.VueSettingType settingType = item.type;
    holder.mSettingItem.setSetting(item);
    String state = item.state;

    // State is always a string. For bool, "true" in any case is true and anything else is false.
    // For int, the text is parsed as a number. For multi-choice, it is an index into choices, e.g.
    // state "1" with choices [Low, High] shows High.
    switch (settingType) {
      case VueSettingTypeBool:
        holder.mSettingItem.setBooleanValue(Boolean.valueOf(state));
        break;

      case VueSettingTypeText:
        holder.mSettingItem.setValue(state);
        break;

      case VueSettingTypeInt:
        holder.mSettingItem.setIntValue(Integer.valueOf(state));
        break;

      case VueSettingTypeMultiChoice:
        holder.mSettingItem.setValue(item.choices[Integer.valueOf(state)]);
        break;
    }

    holder.mSettingItem.setName(item.name);

    // Set explicitly, even to null, so a recycled row does not keep a listener from an earlier
    // binding.
    if (mSettingItemListener != null) {
      holder.mSettingItem.setListener(mSettingItemListener);
    } else {
      holder.mSettingItem.setListener(null);
    }

    return vi;
  }
}
