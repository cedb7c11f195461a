/*
 * Layout that scales up while pressed and back down on release, using the press_scale_up and
 * press_scale_down view animations. The shared touch handler records finger state in mTouchDown,
 * and mAnimating lets only one scale animation run at a time. When an animation ends, it checks
 * mTouchDown and starts the opposite animation if the finger state changed in the meantime. An
 * optional OnTouchReleaseListener is called on up events but not on cancel.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.cydenia.vue.R;

public class ScaleOnTouchRelativeLayout extends RelativeLayout
{
    private static final String TAG = ScaleOnTouchRelativeLayout.class.getSimpleName();
    private static final int STATE_SCALE_DOWN = 0;
    private static final int STATE_SCALE_UP = 1;

    private OnTouchReleaseListener mOnTouchReleaseListener;
    /**
     * Current finger state. It is set before each scale call so that a running animation sees the
     * latest value when it ends.
     */
    boolean mTouchDown;
    /**
     * True while a scale animation runs; new scale requests are dropped until it ends.
     */
    boolean mAnimating;
    int mScaleState;

    public interface OnTouchReleaseListener {
        public void onTouchReleased();
    }

    public ScaleOnTouchRelativeLayout(Context context) {
        super(context);
        initTouchActions();
    }

    public ScaleOnTouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchActions();
    }

    public ScaleOnTouchRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchActions();
    }

    private void initTouchActions()
    {
        mTouchDown = false;
        mAnimating = false;
        mScaleState = STATE_SCALE_DOWN;

        this.setOnTouchListener(mTouchListener);
    }

    /**
     * Consumes every event by returning true. Up and pointer-up notify the release listener and
     * then fall through to the cancel path, while cancel only scales down.
     */
    View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    mTouchDown = true;
                    onTouchDown();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if ( mOnTouchReleaseListener != null ) {
                        mOnTouchReleaseListener.onTouchReleased();
                    }
                    // fall through: a release also scales back down
                case MotionEvent.ACTION_CANCEL:
                    mTouchDown = false;
                    onTouchReleased();
                    break;
            }
            return true;
        }
    };

    /**
     * Does nothing while an animation runs; in that case the scale-up's onAnimationEnd sees
     * mTouchDown false and calls this method again. For a quick tap, the down starts the scale-up,
     * the up is dropped, and the scale-down starts when the scale-up ends.
     */
    private void onTouchReleased()
    {
        Log.i(TAG, "onTouchReleased");
        if ( !mAnimating ) {
            Animation scaleAnimation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.press_scale_down);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAnimating = false;
                    // A new press made during the scale-down chains straight back into a scale-up.
                    if ( mTouchDown ) {
                        onTouchDown();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mAnimating = true;
            mScaleState = STATE_SCALE_DOWN;
            this.startAnimation(scaleAnimation);
        }
    }

    private void onTouchDown()
    {
        Log.i(TAG, "onTouchDown");
        if ( !mAnimating )
        {
            Animation scaleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.press_scale_up);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {	}

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAnimating = false;
                    // Mirror of the chain in onTouchReleased: a release during the scale-up scales
                    // down as soon as the scale-up finishes.
                    if ( !mTouchDown ) {
                        onTouchReleased();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            mAnimating = true;
            mScaleState = STATE_SCALE_UP;
            this.startAnimation(scaleAnimation);
        }
    }

    public void setOnTouchReleaseListener(OnTouchReleaseListener onTouchReleaseListener) {
        mOnTouchReleaseListener = onTouchReleaseListener;
    }

    /**
     * Exposes the same handler so that another view can forward its touches and drive this
     * layout's scaling.
     */
    public View.OnTouchListener getOnTouchListener() {
        return mTouchListener;
    }
}
