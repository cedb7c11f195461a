// Stands in for android.support.v4.widget.SwipeRefreshLayout: pulling its child down from the top shows a spinner and calls the listener.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int TRIGGER_DISTANCE_DP = 64;

    private final int mTouchSlop;
    private final float mTriggerDistance;
    private OnRefreshListener mListener;
    private ProgressBar mSpinner;
    private ColorStateList mSpinnerColor;
    private boolean mRefreshing;
    private float mDownY = -1;
    private boolean mPulling;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = TRIGGER_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setColorSchemeColors(int... colors) {
        // Only the first colour is used, while the library cycles the spinner through all the
        // colours it is given.
        mSpinnerColor = ColorStateList.valueOf(colors[0]);
        if (mSpinner != null) {
            mSpinner.setIndeterminateTintList(mSpinnerColor);
        }
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (refreshing && mSpinner == null) {
            // The spinner is a plain ProgressBar added once as a top child. Nothing moves during
            // the pull here, while the library's spinner follows the finger.
            mSpinner = new ProgressBar(getContext());
            mSpinner.setIndeterminateTintList(mSpinnerColor);
            addView(mSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        if (mSpinner != null) {
            mSpinner.setVisibility(refreshing ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        return mDownY >= 0;
    }

    /**
     * Tracks a downward pull that starts while the child is at its top; released past the trigger
     * distance, it starts a refresh. Returns true while the pull is taken from the child.
     */
    private boolean handleTouch(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            mDownY = -1;
            mPulling = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDownY >= 0 && ev.getY() - mDownY > mTouchSlop) {
                    mPulling = true;
                }
                return mPulling;
            case MotionEvent.ACTION_UP:
                if (mPulling && ev.getY() - mDownY > mTriggerDistance) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                mDownY = -1;
                mPulling = false;
                return false;
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                mPulling = false;
                return false;
            default:
                return mPulling;
        }
    }

    private boolean canChildScrollUp() {
        View child = getChildAt(0);
        return child != null && child != mSpinner && child.canScrollVertically(-1);
    }
}
