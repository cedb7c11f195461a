// Stands in for android.support.v7.app.ActionBar: a thin wrapper of the window's framework ActionBar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {

    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        mActionBar.setHomeButtonEnabled(enabled);
    }

    public void setCustomView(int resId) {
        mActionBar.setCustomView(resId);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        mActionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public View getCustomView() {
        return mActionBar.getCustomView();
    }

    public void hide() {
        mActionBar.hide();
    }

    public void show() {
        mActionBar.show();
    }

    public void setBackgroundDrawable(Drawable drawable) {
        mActionBar.setBackgroundDrawable(drawable);
    }

    public void setStackedBackgroundDrawable(Drawable drawable) {
        mActionBar.setStackedBackgroundDrawable(drawable);
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }
}
