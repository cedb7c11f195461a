/*
 * Adds a plain View with a pulse background to a given RelativeLayout, sizes and positions it, and
 * starts a loaded animation on it straight from the constructor. The two constructors differ only
 * in placement. One takes its size from a dimension and aligns its top with an anchor view, offset
 * by a margin. The other takes a drawable and a pixel size and centres the pulse in the parent.
 * When the animation ends the view's alpha drops to 0, so it stays hidden while still attached.
 * hide() stops the animation, detaches the view and clears the field, so later calls do nothing.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.cydenia.vue.R;

/**
 * The {@link CameraPulse} class provides the visual effect of a pulsing
 * animation view added to a parent layout.
 */
public class CameraPulse {

    View mPulseView;

    Animation mPulseAnimation;

    RelativeLayout mParentLayout;

    public CameraPulse(Context context, RelativeLayout parentLayout, View centerOnView, int animationResource) {
        super();

        mPulseView = new View(context);
        mParentLayout = parentLayout;

        int pulseSizePix = context.getResources().getDimensionPixelSize(R.dimen.pulse_start_size);

        int pulseTopMargin = context.getResources().getDimensionPixelSize(R.dimen.pulse_top_margin);

        mPulseView.setBackgroundResource(R.drawable.pulse_drawable);
        // The view is attached before its layout params exist; the later setLayoutParams call
        // replaces the defaults the parent assigned and triggers a new layout pass.
        parentLayout.addView(mPulseView);

        RelativeLayout.LayoutParams pulseLayoutParams = new RelativeLayout.LayoutParams(pulseSizePix, pulseSizePix);
        pulseLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL );
        // The pulse's top edge lines up with the anchor's top, then moves down by the top margin;
        // RelativeLayout applies this rule only when the anchor is a sibling in the same layout
        // with an ID.
        pulseLayoutParams.addRule(RelativeLayout.ALIGN_TOP, centerOnView.getId());
        pulseLayoutParams.topMargin = pulseTopMargin;

        mPulseView.setLayoutParams(pulseLayoutParams);

        mPulseAnimation = AnimationUtils.loadAnimation(context, animationResource);
        mPulseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set the alpha of the pulse to the last value of the animation so the pulse will stay hidden
                if (mPulseView != null) {
                    mPulseView.setAlpha(0f);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mPulseView.startAnimation(mPulseAnimation);
    }

    public CameraPulse(Context context, RelativeLayout parentLayout, int drawableResource, float pulseStartSize, int animationResource) {
        super();

        mPulseView = new View(context);
        mParentLayout = parentLayout;

        // Rounded to whole pixels, e.g. 47.5f becomes 48.
        int pulseSizePix = Math.round(pulseStartSize);

        mPulseView.setBackgroundResource(drawableResource);
        parentLayout.addView(mPulseView);

        RelativeLayout.LayoutParams pulseLayoutParams = new RelativeLayout.LayoutParams(pulseSizePix, pulseSizePix);
        pulseLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL );
        pulseLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        mPulseView.setLayoutParams(pulseLayoutParams);

        mPulseAnimation = AnimationUtils.loadAnimation(context, animationResource);
        mPulseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set the alpha of the pulse to the last value of the animation so the pulse will stay hidden
                if (mPulseView != null) {
                    mPulseView.setAlpha(0f);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mPulseView.startAnimation(mPulseAnimation);
    }

    /**
     * Clears the pulsing view.
     */
    public void hide() {
        Log.i("CameraPulse", "hide Called");
        if (mPulseView != null) {
            // The animation is stopped before removal so it does not keep driving a detached view;
            // nulling the field afterwards is what makes repeated hide() calls skip this block.
            mPulseAnimation.cancel();
            mPulseView.clearAnimation();
            mPulseView.setVisibility(View.INVISIBLE);
            mParentLayout.removeView(mPulseView);
            mPulseView = null;
        }
    }
}
