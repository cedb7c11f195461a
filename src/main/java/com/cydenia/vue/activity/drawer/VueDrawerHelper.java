/*
 * Builds and drives the side navigation drawer for a host activity: a four-entry list, a three-way
 * mode picker and the drawer's open and closed state. The constructor fills the list, marks the
 * host's own entry selected, wires click handlers and paints the picker, so the host's layout must
 * already contain every view looked up here. List taps go back to the host through
 * VueDrawerListener, except a tap on the host's own entry, which only closes the drawer. The
 * picker reads and writes the mode through the SettingsUtil singleton, and onModeUpdated lets the
 * host repaint it after the mode changes elsewhere.
 */
package com.cydenia.vue.activity.drawer;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.model.DrawerItem;
import com.cydenia.vue.util.SettingsUtil;

import java.util.ArrayList;

public class VueDrawerHelper {

    /**
     * Sizes the list up front and matches the four DRAWER_ITEM constants, which double as list
     * positions.
     */
    private static final int NUMBER_OF_DRAWER_ITEMS = 4;
    /**
     * Each constant is both a row position and a value getDrawerItemForActivity can return, e.g. 1
     * highlights the "your cameras" row and makes a tap on it only close the drawer.
     */
    public static final int DRAWER_ITEM_ACTIVITY = 0;
    public static final int DRAWER_ITEM_YOUR_CAMERAS = 1;
    public static final int DRAWER_ITEM_ACCOUNT = 2;
    public static final int DRAWER_ITEM_ADD_CAMERA = 3;

    private DrawerLayout mDrawerLayout;
    ArrayList<DrawerItem> mDrawerItemList;
    ListView mDrawerListView;
    VueDrawerAdapter mDrawerAdapter;
    private RelativeLayout mDrawerRelativeLayout;
    private RelativeLayout mModeArmLayout;
    private RelativeLayout mModeDisarmLayout;
    private RelativeLayout mModePrivateLayout;
    VueBaseActivity.ActionBarConfig mActionBarConfig;

    VueBaseActivity mParentActivity;

    VueDrawerListener mDrawerListener;

    public interface VueDrawerListener {
        void onActivityClicked();
        void onYourCamerasClicked();
        void onAccountClicked();
        void onAddCameraClicked();
    }

    public VueDrawerHelper(VueBaseActivity activity, VueBaseActivity.ActionBarConfig config) {
        mParentActivity = activity;
        // The host doubles as the listener; a host that does not implement it fails at
        // construction with a RuntimeException.
        if (mParentActivity instanceof VueDrawerListener) {
            mDrawerListener = mParentActivity;
        }else {
            throw new RuntimeException("Any activity constructing VueDrawerHelper must implement the VueDrawerListener");
        }
        mActionBarConfig = config;
        setupDrawer();
    }

    private void setupDrawer() {
        DrawerItem activityDrawerItem = new DrawerItem(mParentActivity.getString(R.string.drawer_activity), R.mipmap.cloud, false, "");
        DrawerItem yourCamerasDrawerItem = new DrawerItem(mParentActivity.getString(R.string.drawer_your_cameras), R.mipmap.live_view, false, "");
        DrawerItem accountDrawerItem = new DrawerItem(mParentActivity.getString(R.string.drawer_account), R.mipmap.account_lock, false, "");
        DrawerItem addCameraDrawerItem = new DrawerItem(mParentActivity.getString(R.string.drawer_add_camera), R.mipmap.add_camera_menu, false, "");

        // Insertion order must follow the DRAWER_ITEM constants, since onItemClicked maps
        // positions to callbacks by those values.
        mDrawerItemList = new ArrayList<DrawerItem>(NUMBER_OF_DRAWER_ITEMS);
        mDrawerItemList.add(activityDrawerItem);
        mDrawerItemList.add(yourCamerasDrawerItem);
        mDrawerItemList.add(accountDrawerItem);
        mDrawerItemList.add(addCameraDrawerItem);

        // Out-of-range values, such as a negative number, leave every row unselected instead of
        // throwing.
        int selectedDrawerItem = mParentActivity.getDrawerItemForActivity();
        if (selectedDrawerItem >= 0 && selectedDrawerItem < mDrawerItemList.size()) {
            mDrawerItemList.get(selectedDrawerItem).selected = true;
        }

        mDrawerListView = mParentActivity.findViewById(R.id.drawer_list);
        mDrawerAdapter = new VueDrawerAdapter(mParentActivity, mDrawerItemList);
        mDrawerListView.setAdapter(mDrawerAdapter);

        mDrawerRelativeLayout = mParentActivity.findViewById(R.id.left_drawer);
        mDrawerLayout = mParentActivity.findViewById(R.id.drawer_layout);

        // MODE PICKER (1 = arm, 0 = disarm, 2 = private)
        mModeArmLayout = mParentActivity.findViewById(R.id.mode_arm_layout);
        mModeArmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectMode(1);
            }
        });
        mModeDisarmLayout = mParentActivity.findViewById(R.id.mode_disarm_layout);
        mModeDisarmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectMode(0);
            }
        });
        mModePrivateLayout = mParentActivity.findViewById(R.id.mode_private_layout);
        mModePrivateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectMode(2);
            }
        });

        View viewLogo = mParentActivity.findViewById(R.id.drawer_vue_logo);
        // The cast requires the logo to sit in a RelativeLayout; the margin is edited on the
        // existing params and set back so the change takes effect.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewLogo.getLayoutParams();

        // Logo is below action bar when container is placed below action bar
        switch (mActionBarConfig) {
            case DrawerAndPlus:
            case DrawerAndSettings:
            case DrawerOnly:
            case BackOnlyDarkText:
                // These four configurations place the drawer container below the action bar, so
                // the logo gets the under-action-bar margin; any other config, such as
                // BackAndSettings, uses the ordinary logo margin.
                layoutParams.topMargin = mParentActivity.getResources().getDimensionPixelSize(R.dimen.drawer_under_action_bar_top_margin);
                break;
            default:
                layoutParams.topMargin = mParentActivity.getResources().getDimensionPixelSize(R.dimen.drawer_vue_logo_vertical_margin);
                break;
        }
        viewLogo.setLayoutParams(layoutParams);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onItemClicked(position);
            }
        });
        // Runs last because it dereferences all three picker layouts found above.
        updateModeUi();
    }

    private void onSelectMode(int mode) {
        // Tapping the already active mode causes no write and no repaint, e.g. tapping arm while
        // the mode is 1 is ignored.
        if (SettingsUtil.sharedInstance().getMode() != mode) {
            SettingsUtil.sharedInstance().updateMode(mode);
            updateModeUi();
        }
    }

    public void lockDrawer(boolean lock) {
        // Locked keeps the drawer closed and blocks opening it by swiping; unlocked restores
        // normal gestures.
        mDrawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void onModeUpdated() {
        updateModeUi();
    }

    private void updateModeUi() {
        int mode = SettingsUtil.sharedInstance().getMode();
        // Exactly one layout gets the solid green and the other two the transparent green; a mode
        // other than 0, 1 or 2 leaves the colors as they were.
        switch (mode) {
            case 1:
                mModeArmLayout.setBackgroundColor(ContextCompat.getColor(mParentActivity, R.color.vue_green));
                mModeDisarmLayout.setBackgroundColor(ContextCompat.getColor(mParentActivity, R.color.vue_green_transparent));
                mModePrivateLayout.setBackgroundColor(ContextCompat.getColor(mParentActivity, R.color.vue_green_transparent));
                break;
            case 0:
                mModeArmLayout.setBackgroundColor(ContextCompat.getColor(mParentActivity, R.color.vue_green_transparent));
                mModeDisarmLayout.setBackgroundColor(ContextCompat.getColor(mParentActivity, R.color.vue_green));
                mModePrivateLayout.setBackgroundColor(ContextCompat.getColor(mParentActivity, R.color.vue_green_transparent));
                break;
            case 2:
                mModeArmLayout.setBackgroundColor(ContextCompat.getColor(mParentActivity, R.color.vue_green_transparent));
                mModeDisarmLayout.setBackgroundColor(ContextCompat.getColor(mParentActivity, R.color.vue_green_transparent));
                mModePrivateLayout.setBackgroundColor(ContextCompat.getColor(mParentActivity, R.color.vue_green));
                break;
        }
    }

    private void onItemClicked(int item) {
        if (mDrawerListener != null) {
            // Tapping the host's own entry closes the drawer instead of reopening the current
            // screen; positions outside the four constants are ignored.
            if (mParentActivity.getDrawerItemForActivity() == item) {
                closeDrawer();
            }else {
                switch (item) {
                    case DRAWER_ITEM_ACTIVITY:
                        mDrawerListener.onActivityClicked();
                        break;
                    case DRAWER_ITEM_YOUR_CAMERAS:
                        mDrawerListener.onYourCamerasClicked();
                        break;
                    case DRAWER_ITEM_ACCOUNT:
                        mDrawerListener.onAccountClicked();
                        break;
                    case DRAWER_ITEM_ADD_CAMERA:
                        mDrawerListener.onAddCameraClicked();
                        break;
                }
            }
        }
    }

    public void toggleDrawer() {
        // Both this and closeDrawer check the left drawer container's state first, so closeDrawer
        // does nothing when the drawer is already closed.
        if (mDrawerLayout.isDrawerOpen(mDrawerRelativeLayout)) {
            mDrawerLayout.closeDrawer(mDrawerRelativeLayout);
        }else {
            mDrawerLayout.openDrawer(mDrawerRelativeLayout);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mDrawerRelativeLayout)) {
            mDrawerLayout.closeDrawer(mDrawerRelativeLayout);
        }
    }
}
