// Stands in for android.support.v4.widget.DrawerLayout: a FrameLayout whose start-gravity child is a drawer that opens, closes and locks.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    private static final int EDGE_SIZE_DP = 20;

    private final int mEdgeSize;
    private final int mTouchSlop;
    private int mLockMode = LOCK_MODE_UNLOCKED;
    private float mEdgeDownX = -1;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEdgeSize = Math.round(EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child)) {
            // A drawer starts closed and takes the touches that land on it.
            child.setVisibility(INVISIBLE);
            child.setClickable(true);
        }
    }

    public void setDrawerLockMode(int lockMode) {
        mLockMode = lockMode;
        View drawer = findDrawer();
        if (lockMode == LOCK_MODE_LOCKED_CLOSED && drawer != null) {
            closeDrawer(drawer);
        }
    }

    public boolean isDrawerOpen(View drawer) {
        return drawer.getVisibility() == VISIBLE;
    }

    /**
     * Shows the drawer at once, unlike the library's DrawerLayout, which slides the drawer in with
     * an animation and dims the content behind it. closeDrawer likewise just hides the drawer.
     */
    public void openDrawer(View drawer) {
        drawer.setVisibility(VISIBLE);
    }

    public void closeDrawer(View drawer) {
        drawer.setVisibility(INVISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        return true;
    }

    /**
     * A tap beside the open drawer closes it; unless locked, a swipe in from the start edge opens it.
     * Returns true when the gesture is taken from the children.
     */
    private boolean handleTouch(MotionEvent ev) {
        View drawer = findDrawer();
        if (drawer == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mEdgeDownX = -1;
                if (isDrawerOpen(drawer) && ev.getX() > drawer.getRight()) {
                    closeDrawer(drawer);
                    return true;
                }
                if (!isDrawerOpen(drawer) && mLockMode == LOCK_MODE_UNLOCKED && ev.getX() < mEdgeSize) {
                    mEdgeDownX = ev.getX();
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mEdgeDownX >= 0 && ev.getX() - mEdgeDownX > mTouchSlop) {
                    mEdgeDownX = -1;
                    openDrawer(drawer);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private View findDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawerView(getChildAt(i))) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private boolean isDrawerView(View child) {
        // layout_gravity start (or left)
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        // Only a left-side drawer is recognised here, even in right-to-left layouts, whereas the
        // library also takes right and end drawers.
        return gravity != LayoutParams.UNSPECIFIED_GRAVITY
                && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }
}
