/*
 * Holds one drawer entry's label, icon resource id, display-mode flag and mode string; the
 * constructor leaves each new item unselected and without a click listener.
 */
package com.cydenia.vue.model;

import android.view.View;

public class DrawerItem {
    public String itemName;
    public int iconResourceId;
    public boolean selected;
    public View.OnClickListener onClickListener;

    public boolean displayMode;
    public String mode;

    public DrawerItem(String itemName, int iconResourceId, boolean displayMode, String mode){
        this.itemName = itemName;
        this.iconResourceId = iconResourceId;
        this.displayMode = displayMode;
        this.mode = mode;
        this.selected = false;
        this.onClickListener = null;
    }
}
