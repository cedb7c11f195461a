package com.cydenia.vue.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.util.ThreadUtil;

/**
 * Puts up a little pop up to display the options to download a video.
 */
public class DownloadVideoWidget extends RelativeLayout {
    /**
     * Log tag
     */
    private static final String TAG = DownloadVideoWidget.class.getSimpleName();

    /**
     * An interface that gets callbacks when the various download options are selected
     */
    public interface DownloadVideoListener {
        /**
         * howMuch is the clip length in seconds, always 10, 30 or 60 from the buttons; initTime is
         * whatever start time was last set, 0 if never set.
         */
        void onDownloadVideoClicked(long initTime, long howMuch);
        /**
         * Fired only when a close toggle actually starts, so a tap during an animation gives no
         * callback.
         */
        void onCloseDownloadVideo();
    }

    private RelativeLayout mBaseLayout;
    private TextView mInstructions1TextView;
    private TextView mInstructions2TextView;
    private TextView mInstructions3TextView;
    private Button m10SecondsButton;
    private Button m30SecondsButton;
    private Button m60SecondsButton;
    private ImageButton mCloseButton;
    /**
     * True from the start of a toggle until its animation chain ends; while true, toggles are
     * refused and return false.
     */
    private boolean mAnimating;
    /**
     * Flips as soon as a toggle begins, not when its animation ends, so it reads true during the
     * whole opening animation.
     */
    private boolean mOpen;
    private long mVideoStartTime;
    private DownloadVideoListener mDownloadVideoListener;

    public DownloadVideoWidget(Context context) {
        super(context);
        initialize(context);
    }

    public DownloadVideoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public DownloadVideoWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Shared by all constructors; inflating with this as root attaches the layout children to this
     * widget.
     */
    private void initialize(Context context) {
        // Inflate our layout
        mBaseLayout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.download_video_widget_layout, this);

        // Set this item on top
        mBaseLayout.bringToFront();

        // Setup initialize buttons
        mInstructions1TextView = mBaseLayout.findViewById(R.id.instructions_1_text_view);

        mInstructions2TextView = mBaseLayout.findViewById(R.id.instructions_2_text_view);

        mInstructions3TextView = mBaseLayout.findViewById(R.id.instructions_3_text_view);

        m10SecondsButton = mBaseLayout.findViewById(R.id.video_10_seconds_button);
        m10SecondsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                on10SecondsClicked();
            }
        });

        m30SecondsButton = mBaseLayout.findViewById(R.id.video_30_seconds_button);
        m30SecondsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                on30SecondsClicked();
            }
        });

        m60SecondsButton = mBaseLayout.findViewById(R.id.video_60_seconds_button);
        m60SecondsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                on60SecondsClicked();
            }
        });

        mCloseButton = mBaseLayout.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
    }

    /**
     * Sets the time that will be used as the starting point for the a download video request
     * @param tvSegmentUnixEpochTimeMillis The time to set in epoch milliseconds
     */
    public void setVideoStartTime(long tvSegmentUnixEpochTimeMillis) {
        mVideoStartTime = tvSegmentUnixEpochTimeMillis;
    }

    /**
     * Sets the listener that gets called when the user clicks on various download video options
     * @param downloadVideoListener The listener to set
     */
    public void setDownloadVideoListener(DownloadVideoListener downloadVideoListener) {
        mDownloadVideoListener = downloadVideoListener;
    }

    /**
     * Runs when the user clicks on the 10 seconds option
     */
    private void on10SecondsClicked() {
        if(mDownloadVideoListener != null) {
            // The popup closes after reporting the choice, so the listener also gets
            // onCloseDownloadVideo unless an animation is still running.
            mDownloadVideoListener.onDownloadVideoClicked(mVideoStartTime, 10);
        }

        onCloseClicked();
    }

    /**
     * Runs when the user clicks on the 30 seconds option
     */
    private void on30SecondsClicked() {
        if(mDownloadVideoListener != null) {
            mDownloadVideoListener.onDownloadVideoClicked(mVideoStartTime, 30);
        }

        onCloseClicked();
    }

    /**
     * Runs when the user clicks on the 60 seconds option
     */
    private void on60SecondsClicked() {
        if(mDownloadVideoListener != null) {
            mDownloadVideoListener.onDownloadVideoClicked(mVideoStartTime, 60);
        }

        onCloseClicked();
    }

    /**
     * Runs when the user clicks on the close option
     */
    private void onCloseClicked() {
        // Only report as close if toggle works (not animating)
        if(toggleDownloadVideoWidget(0) && mDownloadVideoListener != null) {
            mDownloadVideoListener.onCloseDownloadVideo();
        }
    }

    /**
     * gets if this view is open or closed
     * @return Returns true if this view is open, false otherwise
     */
    public boolean isOpen() {
        return mOpen;
    }

    /**
     * Animates in a view
     * @param viewToAnimate The view to animate on
     * @param lastAnimation The last animation toggle (Should be true if this is the last animation
     *                      to run).
     */
    private void animateInView(final View viewToAnimate, final boolean lastAnimation) {
        // Load the animation
        Animation newPopUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.download_video_item_animation);

        // Set listener so we get an on finish notification
        newPopUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The staggered views stay invisible until their own animation starts, so none
                // show before their turn.
                viewToAnimate.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set animating to false
                if(lastAnimation) {
                    mAnimating = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Start the animation
        viewToAnimate.startAnimation(newPopUpAnimation);
    }

    /**
     * Starts animating in all instructions and the buttons one by one
     */
    void startAnimatingInViews() {
        // Animate in the instructions first
        ThreadUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Animate in the instructions 1 text view
                animateInView(mInstructions1TextView, false);
            }
        });

        // Animate in the instructions 2 text view
        ThreadUtil.executeOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // Animate in the instructions 2 text view
                animateInView(mInstructions2TextView, false);
            }
        }, 40);

        // Animate in the 10 button
        ThreadUtil.executeOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // Animate in the 10 secs button
                animateInView(m10SecondsButton, false);
            }
        }, 80);

        // Animate in the 30 button
        ThreadUtil.executeOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // Animate in the 30 secs button
                animateInView(m30SecondsButton, false);
            }
        }, 120);

        // Animate in the 60 button
        ThreadUtil.executeOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // Animate in the 60 secs button
                animateInView(m60SecondsButton, false);
            }
        }, 160);

        // Animate in the instructions last text view
        ThreadUtil.executeOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // Animate in the instructions 3 text view
                animateInView(mInstructions3TextView, true);
            }
        }, 200);
    }

    /**
     * Toggles the visibility of the download video popup
     *
     * @param videoStartTime Determines the time clicked in a miliseconds epoch time if
     *                       opening the window, ignored otherwise
     *
     * @return Returns true if the toggle was successful false if we are not able to toggle
     */
    public boolean toggleDownloadVideoWidget(long videoStartTime) {
        boolean toggled = false;
        if (!mAnimating) {
            // Set before any animation begins so taps arriving mid-animation are ignored until the
            // chain finishes.
            mAnimating = true;
            if (mOpen) {
                mOpen = false;

                // Swoop this view closed
                Animation swoopClosedAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_to_talk_slide_out);
                // Add animation listener to hide the subviews after the close animation
                swoopClosedAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        setVisibility(View.VISIBLE);
                        mBaseLayout.bringToFront();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // On close, the busy flag clears when the slide-out ends; on open, it
                        // clears only after the staggered views finish.
                        mAnimating = false;

                        // Hide all subviews
                        mInstructions1TextView.setVisibility(View.INVISIBLE);
                        mInstructions2TextView.setVisibility(View.INVISIBLE);
                        mInstructions3TextView.setVisibility(View.INVISIBLE);

                        // Hide all buttons
                        m10SecondsButton.setVisibility(View.INVISIBLE);
                        m30SecondsButton.setVisibility(View.INVISIBLE);
                        m60SecondsButton.setVisibility(View.INVISIBLE);

                        // Hide the base layout
                        mBaseLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                startAnimation(swoopClosedAnimation);
            } else {
                // Set the video time
                mVideoStartTime = videoStartTime;

                mOpen = true;

                // Swoop this view open
                Animation swoopOpenAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_to_talk_slide_in);
                // Add animation listener to animate in the subviews after the open animation
                swoopOpenAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        setVisibility(View.VISIBLE);
                        mBaseLayout.bringToFront();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Child views start animating only after the panel has fully slid in.
                        startAnimatingInViews();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                startAnimation(swoopOpenAnimation);
            }

            // We toggled
            toggled = true;
        }

        return toggled;
    }
}
