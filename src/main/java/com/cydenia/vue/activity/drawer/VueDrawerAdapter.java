/*
 * Feeds the navigation drawer's ListView from a list of DrawerItem objects, turning each into a
 * row with an icon, a name, an optional mode label and a highlight when it is the selected item.
 * Rows are inflated once and then recycled, with their child views cached in a ViewHolder stored
 * as the row's tag.
 */
package com.cydenia.vue.activity.drawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.model.DrawerItem;

import java.util.ArrayList;

public class VueDrawerAdapter extends BaseAdapter {

    private static final String TAG = VueDrawerAdapter.class.getSimpleName();

    /**
     * Held by reference rather than copied, so flags changed on these items are seen the next time
     * rows are bound.
     */
    private ArrayList<DrawerItem> mItems;
    private Activity mActivity;

    public VueDrawerAdapter(Activity activity, ArrayList<DrawerItem> items) {
        mActivity = activity;
        mItems = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, which keeps the ListView from ever calling getItem on it.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_item_layout, parent, false);
            holder = new ViewHolder();
            holder.mIconImageView = vi.findViewById(R.id.drawer_item_icon);
            holder.mItemNameTextView = vi.findViewById(R.id.drawer_item_text);
            holder.mModeTextView = vi.findViewById(R.id.drawer_item_mode_text);
            vi.setTag(holder);
        }else {
            holder = (ViewHolder) vi.getTag();
        }

        // Every property below is set in both branches because a recycled row still carries the
        // label visibility and background of the item it last showed.
        DrawerItem item = (DrawerItem) getItem(position);
        holder.mIconImageView.setImageResource(item.iconResourceId);
        holder.mItemNameTextView.setText(item.itemName);
        if (item.displayMode) {
            holder.mModeTextView.setVisibility(View.VISIBLE);
            holder.mModeTextView.setText(item.mode);
        }else {
            holder.mModeTextView.setVisibility(View.GONE);
        }
        if (item.selected) {
            vi.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.vue_drawer_cell_selected));
        }else {
            vi.setBackgroundColor(Color.TRANSPARENT);
        }

        return vi;
    }

    private static class ViewHolder {
        ImageView mIconImageView;
        TextView mItemNameTextView;
        TextView mModeTextView;
    }
}
