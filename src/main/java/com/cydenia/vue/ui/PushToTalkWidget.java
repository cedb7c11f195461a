/*
 * Slide-in push-to-talk panel. togglePushToTalk slides the whole widget in or out and then brings
 * in the button and its label. Touches on the button container drive a press and release cycle
 * that is reported to a PushToTalkListener. A press, accepted only after setCanPushToTalk(true),
 * swaps the button for its highlight image and starts a PushToTalkRepeater, whose loop count posts
 * pulse views and the highlight pulse through ThreadUtil.executeOnMainThread. A release cancels
 * the repeater and restores the button. mAnimating lets only one slide run at a time, and pulse
 * views appear only once setVueActivity has been given a current activity.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseActivity;
import com.cydenia.vue.util.ThreadUtil;

import java.util.ArrayList;

public class PushToTalkWidget extends RelativeLayout
{
    private static final String TAG = PushToTalkWidget.class.getSimpleName();

    private RelativeLayout mBaseLayout;
    private RelativeLayout mPushToTalkButtonLayout;
    private ImageButton mCloseButton;
    private ImageView mPushToTalkButton;
    private ImageView mPushToTalkHighlightButton;
    private TextView mPushToTalkTextView;

    private VueBaseActivity mActivity;

    private PushToTalkListener mListener;

    /**
     * Flipped when a slide starts, not when it ends, so isOpen reports the target state while the
     * animation is still running.
     */
    private boolean mOpen;
    private boolean mPushDown;
    /**
     * Set for the length of a slide animation; togglePushToTalk refuses to start another slide
     * while it is true.
     */
    private boolean mAnimating;
    private boolean mCanPushToTalk;

    /**
     * Height of the inflated layout, read by the runnable posted in initialize; it stays 0 until
     * that runnable has run.
     */
    private float mFullHeight;
    /**
     * Repeater for the current press. It is null when no press is active and is replaced on each
     * accepted press.
     */
    private PushToTalkRepeater mPushToTalkRepeater;

    /**
     * Pulse views are created only while this activity is set and reports itself as current.
     */
    public void setVueActivity(VueBaseActivity activity) {
        mActivity = activity;
    }

    /**
     * Calls come from the touch and click handlers. Pressed is sent only for accepted presses,
     * released on every up or cancel, and close only when a close click starts a toggle.
     */
    public interface PushToTalkListener {
        void onClosePushToTalk();
        void onPushToTalkPressed();
        void onPushToTalkReleased();
    }

    public PushToTalkWidget(Context context) {
        super(context);
        initialize(context);
    }

    public PushToTalkWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PushToTalkWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * If the view has no layout params yet, new ones use the parent's full width and the measured
     * height, which is 0 before the post in initialize has run.
     */
    private void setTopMargin(float marginValue) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        if ( params == null ){
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(mFullHeight));
        }

        params.topMargin = Math.round(marginValue);
        this.setLayoutParams(params);
    }

    private void initialize(Context context) {
        // inflate with a non-null root attaches the layout to this widget and returns that root,
        // so mBaseLayout is this widget itself and hiding it hides the whole panel.
        mBaseLayout = (RelativeLayout)LayoutInflater.from(context).inflate(
                R.layout.live_view_push_to_talk_layout, this);
        mBaseLayout.bringToFront();

        // getHeight is 0 during construction, so the read is deferred with post until a layout
        // pass may have given the view its height.
        mBaseLayout.post(new Runnable() {
            @Override
            public void run() {
                mFullHeight = mBaseLayout.getHeight();
            }
        });

        mCloseButton = mBaseLayout.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });

        mPushToTalkButton = mBaseLayout.findViewById(R.id.push_to_talk_button);
        mPushToTalkTextView = mBaseLayout.findViewById(R.id.push_to_talk_text_view);
        mPushToTalkHighlightButton =
                mBaseLayout.findViewById(R.id.push_to_talk_active_button);
        mPushToTalkButtonLayout = mBaseLayout.findViewById(
                R.id.push_to_talk_buttons_container);

        // Returning true consumes every event, so the container keeps receiving the gesture
        // through to its up or cancel.
        mPushToTalkButtonLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        onPushToTalkDown();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        onPushToTalkReleased();
                        break;
                }
                return true;
            }
        });
    }

    public void setCanPushToTalk(boolean canPushToTalk) {
        mCanPushToTalk = canPushToTalk;
    }

    /**
     * Does nothing unless setCanPushToTalk(true) was called. An accepted press reports
     * onPushToTalkPressed only after the repeater has started.
     */
    private void onPushToTalkDown() {
        Log.i(TAG, "onPushToTalkDown");
        if ( mCanPushToTalk ) {
            mPushDown = true;

            // A second down, such as another finger, cancels the earlier repeater before replacing
            // it, so only the newest one is kept.
            if (mPushToTalkRepeater != null) {
                mPushToTalkRepeater.cancel();
            }
            mPushToTalkRepeater = new PushToTalkRepeater(100);

            // Stops any come-in or pulse animation before the plain button is swapped for the
            // highlight, so neither animation carries on over the swap.
            mPushToTalkButton.clearAnimation();
            mPushToTalkHighlightButton.clearAnimation();
            mPushToTalkButton.setVisibility(View.INVISIBLE);
            mPushToTalkHighlightButton.setVisibility(View.VISIBLE);
            mPushToTalkRepeater.execute();

            if (mListener != null) {
                mListener.onPushToTalkPressed();
            }
        }
    }

    /**
     * Runs on every up or cancel, whether or not the press was accepted. The listener can
     * therefore get onPushToTalkReleased without a matching onPushToTalkPressed.
     */
    private void onPushToTalkReleased() {
        Log.i(TAG, "onPushToTalkReleased");
        mPushDown = false;

        if ( mPushToTalkRepeater != null ) {
            mPushToTalkRepeater.cancel();
            mPushToTalkRepeater = null;
        }

        mPushToTalkButton.setVisibility(View.VISIBLE);
        mPushToTalkHighlightButton.setVisibility(View.INVISIBLE);

        if ( mListener != null ) {
            mListener.onPushToTalkReleased();
        }
    }

    public void setPushToTalkListener(PushToTalkListener listener ) {
        mListener = listener;
    }

    public boolean isOpen() {
        return mOpen;
    }

    /**
     * A click made while a slide is running is dropped, and the listener hears nothing.
     */
    private void onCloseClicked() {
        if (togglePushToTalk()) {
            if ( mListener != null ) {
                mListener.onClosePushToTalk();
            }
        }
    }

    /**
     * Loading and starting go through ThreadUtil.executeOnMainThread because the caller is the
     * repeater's loop.
     */
    private void doActivePulseAnimation() {
        ThreadUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Animation pttButtonActivePulseAnimation =
                        AnimationUtils.loadAnimation(getContext(), R.anim.ptt_active_pulse_animation);
                mPushToTalkHighlightButton.startAnimation(pttButtonActivePulseAnimation);
            }
        });
    }

    /**
     * Called when the slide-in ends. Each onAnimationStart makes its view visible only as its own
     * animation begins, after the slide-in has left the button invisible.
     */
    private void animateInPushToTalkButton()
    {
        Animation pttButtonInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ptt_button_come_in);
        pttButtonInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mPushToTalkButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mPushToTalkButton.startAnimation(pttButtonInAnimation);

        Animation pttTextViewAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_in);
        pttTextViewAnimation.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mPushToTalkTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mPushToTalkTextView.startAnimation(pttTextViewAnimation);
    }

    /**
     * Returns false and does nothing while a slide runs. Otherwise it starts the slide opposite to
     * mOpen, flips mOpen at once and returns true. mAnimating is cleared only in each slide's
     * onAnimationEnd.
     */
    public boolean togglePushToTalk() {
        boolean success = false;

        if (!mAnimating) {
            success = true;
            mAnimating = true;

            if (mOpen) {
                mOpen = false;

                Animation slideOutAnimation = AnimationUtils.loadAnimation(
                        this.getContext(), R.anim.push_to_talk_slide_out);
                slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        PushToTalkWidget.this.setVisibility(View.VISIBLE);
                        mBaseLayout.bringToFront();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The panel, button and label are stopped and hidden, so the next slide-in
                        // starts blank and animateInPushToTalkButton fills it in.
                        mAnimating = false;
                        mBaseLayout.setVisibility(View.INVISIBLE);
                        mPushToTalkButton.clearAnimation();
                        mPushToTalkButton.setVisibility(View.INVISIBLE);
                        mPushToTalkTextView.clearAnimation();
                        mPushToTalkTextView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                this.startAnimation(slideOutAnimation);
            } else {
                mOpen = true;

                Animation slideInAnimation = AnimationUtils.loadAnimation(
                        this.getContext(), R.anim.push_to_talk_slide_in);
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Reopening undoes the INVISIBLE set on mBaseLayout (this widget) at the
                        // end of the last close. The button stays hidden until its own come-in
                        // animation.
                        PushToTalkWidget.this.setVisibility(View.VISIBLE);
                        mPushToTalkButton.setVisibility(View.INVISIBLE);
                        mBaseLayout.bringToFront();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // mAnimating is cleared before the button animation starts, so a toggle
                        // may begin while the button is still coming in.
                        mAnimating = false;
                        animateInPushToTalkButton();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                this.startAnimation(slideInAnimation);
            }
        }

        return success;
    }

    /**
     * Per-press loop driver built with a repeat time of 100. onLoopAction works in cycles of 11
     * loop counts.
     */
    private class PushToTalkRepeater extends ThreadUtil.Repeater {
        /**
         * Cleared in onLoopAction and filled from runnables given to executeOnMainThread, so every
         * add and clear takes mPulseListLock.
         */
        ArrayList<CameraPulse> mPulseList = new ArrayList<CameraPulse>();
        private final Object mPulseListLock = new Object();

        public PushToTalkRepeater(int repeatTime) {
            super(repeatTime);
        }

        @Override
        protected void onLoopAction(int loopCount) {
            // Within each cycle of 11, counts 0, 1 and 2 each add a pulse, count 1 also starts the
            // highlight pulse, and count 10 clears the list. For example, loopCount 23 gives 23 %
            // 11 = 1, which means pulse animation 2 plus the highlight pulse.
            int modCount = loopCount % 11;

            if ( modCount == 10 ) {
                synchronized (mPulseListLock) {
                    mPulseList.clear();
                }
            }

            if ( modCount == 1 ) {
                doActivePulseAnimation();
            }

            if ( modCount < 3 ) {
                // Position in the cycle picks the animation: 0 uses animation 1, 1 uses animation
                // 2, and 2 uses animation 3.
                final int animResource =
                        (modCount == 0) ? R.anim.ptt_pulse_animation_1 :
                                ((modCount == 1) ? R.anim.ptt_pulse_animation_2 :
                                        R.anim.ptt_pulse_animation_3);

                ThreadUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // No pulse is built when no activity is set or when the activity is not
                        // the current one.
                        if (mActivity != null && mActivity.isCurrentActivity()) {
                            // Pulse size is 1.3 times the button's current width, so a 100 px
                            // button gives 130.
                            CameraPulse cameraPulse = new CameraPulse(mActivity, mBaseLayout,
                                    R.drawable.ptt_pulse_drawable,
                                    mPushToTalkButton.getWidth() * 1.3f,
                                    animResource);

                            synchronized (mPulseListLock) {
                                mPulseList.add(cameraPulse);
                            }
                        }
                    }
                });
            }
        }
    }
}
