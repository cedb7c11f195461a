/*
 * A pull-down panel for the live view screen that slides vertically by changing its own top margin
 * between mInPosition (closed, above the parent's top edge) and 0 (fully open). Touches on
 * mTouchView that start inside the tag's hit area create a vertical TouchGrab, and each move drags
 * the panel. On release, TouchGrab calls back onPostReleasePositionUpdate. A tap then toggles the
 * panel through an EventSliderSlideAction, whose steps arrive in onPostSlideAction. Five image
 * buttons are enabled per configuration from a fixed table, and their clicks are forwarded to an
 * optional PulldownMenuButtonListener.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydenia.vue.R;

/**
 * Class which controls the pulldown menu on the live view screen of the app. The menu has buttons to control
 * various aspects of live view.
 */
public class LiveViewPullDownMenu extends RelativeLayout implements TouchGrab.OnTouchGrabReleasedAction,
        EventSliderSlideAction.OnSlideAction {

    private static final String TAG = LiveViewPullDownMenu.class.getSimpleName();


    /** Index for the button controlling camera on/off in live view */
    private static final int BUTTON_CAMERA_ON_OFF = 0;

    /** Index for the button taking a snapshot from the camera */
    private static final int BUTTON_SNAPSHOT = 1;

    /** Index for the button used to download video from the camera to the phone */
    private static final int BUTTON_DOWNLOAD_VIDEO = 2;

    /** Index for the button which controls the speaker on the phone in live view */
    private static final int BUTTON_SOUND_ON_OFF = 3;

    /** Index for the button which controls the mic on the phone in live view */
    private static final int BUTTON_MIC_ON_OFF = 4;

    /** The total number of buttons used by this menu */
    private static final int NUMBER_OF_BUTTONS = 5;

    /** The number for the live view/socket config for the menu */
    public static final int CONFIGURATION_LIVE_VIEW = 0;

    /** The number for the recorded video config for the menu */
    public static final int CONFIGURATION_VIDEO = 1;

    /** The number for the mic only config for the menu */
    public static final int CONFIGURATION_MIC = 2;

    /** The number for the disabled config for the menu */
    public static final int CONFIGURATION_DISABLED = 3;

    /** The default configuration set in the pulldown menu when initialized */
    private static final int DEFAULT_CONFIGURATION = CONFIGURATION_LIVE_VIEW;


    /** Enabled state of each button, indexed by configuration and then by button index */
    private static final Boolean[][] CONFIGURATION_TYPE_SETTINGS =
            { { true, true, false, false, true },
              { false, true, true, false, false },
              { false, false, false, false, true },
              { false, false, false, false, false } };

    /** An interface which allows the owning class to get notified about button presses on the pulldown menu */
    public interface PulldownMenuButtonListener {

        /**
         * Called when the camera on/off button is pressed on the menu
         */
        void onCameraButtonPressed();

        /**
         * Called when the snapshot button is pressed on the menu
         */
        void onSnapshotButtonPressed();

        /**
         * Called when the sound on/off button is pressed on the menu
         */
        void onSoundButtonPressed();

        /**
         * Called when the mic button is pressed on the menu
         */
        void onMicButtonPressed();

        /**
         * Called when the download video button is pressed on the menu
         */
        void onDownloadVideoButtonPressed();

    }


    /**
     * Height used only when setTopMargin has to create layout params because none are set yet.
     */
    private float mFullHeight;


    /**
     * Row index into CONFIGURATION_TYPE_SETTINGS; it also decides which mic icon is shown.
     */
    private int mConfiguration;

    /**
     * Indexed by the BUTTON_* constants, so the column order of CONFIGURATION_TYPE_SETTINGS must
     * follow the same order.
     */
    private ImageButton[] mMenuButtons;

    private PulldownMenuButtonListener mButtonListener;

    private boolean mCameraEnabled;


    /**
     * Current top margin in pixels, from mInPosition (closed) up to 0 (open); initialize resets it
     * to mInPosition.
     */
    private float mCurrentYPos = 0.0f;
    /**
     * Negated background height, for example -200 for a 200px background, so the closed panel sits
     * above the parent's top by that amount.
     */
    private float mInPosition;


    private InversingArrowView mInverseArrow;


    /**
     * The drag in progress; it is null before the first touch on the tag and after a release has
     * finished.
     */
    private TouchGrab mTouchGrab;

    /**
     * The animated slide in progress; a new touch down or a new slide cancels it first.
     */
    private EventSliderSlideAction mSliderAction;

    /**
     * Hit area of the tag in screen coordinates, recomputed on every touch down.
     */
    private Rect mTagBounds;


    private RelativeLayout mBaseLayout;

    private View mTouchView;
    private View mBackgroundView;
    private ImageView mPullDownTag;

    /**
     * Half of the hit area's width, measured either side of this view's horizontal center.
     */
    private float mTagBoundsSize;

    /**
     * Only recomputed when a slide or a swipe finishes, so it can be stale while the panel is
     * moving.
     */
    private boolean mOpen = false;

    private boolean mHighlighted;

    /**
     * Action index of the pointer that started the grab; moves reported with any other index are
     * ignored.
     */
    private int mTouchGrabIndex;


    /**
     * Buttons must be looked up before initButtonActions and setConfiguration, because both index
     * into mMenuButtons.
     */
    private void initialize(Context context) {
        mCameraEnabled = true;

        // With a non-null root, inflate attaches the layout to this view and returns the root, so
        // mBaseLayout is this view itself.
        mBaseLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.live_view_pulldown_layout, this);

        mTouchView = mBaseLayout.findViewById(R.id.touch_view);
        mBackgroundView = mBaseLayout.findViewById(R.id.pulldown_background_view);
        mPullDownTag = mBaseLayout.findViewById(R.id.pulldown_tag_image_view);

        mInverseArrow = mBaseLayout.findViewById(R.id.inverse_arrow);

        mMenuButtons = new ImageButton[NUMBER_OF_BUTTONS];

        mMenuButtons[BUTTON_CAMERA_ON_OFF] = mBaseLayout.findViewById(R.id.live_menu_camera_button);
        mMenuButtons[BUTTON_SNAPSHOT] = mBaseLayout.findViewById(R.id.live_menu_snapshot_button);
        mMenuButtons[BUTTON_DOWNLOAD_VIDEO] = mBaseLayout.findViewById(R.id.live_menu_download_video_button);
        mMenuButtons[BUTTON_SOUND_ON_OFF] = mBaseLayout.findViewById(R.id.live_menu_sound_button);
        mMenuButtons[BUTTON_MIC_ON_OFF] = mBaseLayout.findViewById(R.id.live_menu_mic_button);


        initButtonActions();

        setConfiguration(DEFAULT_CONFIGURATION);

        mTagBounds = new Rect(0, 0, 0, 0);

        initTouchActions();

        // The closed position starts as mCurrentYPos, but the margin itself is not applied until a
        // drag or a slide moves the panel.
        mInPosition = -context.getResources().getDimensionPixelSize(R.dimen.pulldown_background_height);
        mFullHeight = context.getResources().getDimensionPixelSize(R.dimen.pulldown_list_height);
        mTagBoundsSize = context.getResources().getDimensionPixelSize(R.dimen.pulldown_tag_height);

        mCurrentYPos = mInPosition;

        mBaseLayout.setVisibility(View.VISIBLE);
    }


    /**
     * A click made before setPulldownMenuButtonListener is called is dropped because the listener
     * is still null.
     */
    private void initButtonActions() {
        mMenuButtons[BUTTON_MIC_ON_OFF].setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mButtonListener != null) {
                    mButtonListener.onMicButtonPressed();
                }
            }
        });

        mMenuButtons[BUTTON_CAMERA_ON_OFF].setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mButtonListener != null) {
                    mButtonListener.onCameraButtonPressed();
                }
            }
        });

        mMenuButtons[BUTTON_DOWNLOAD_VIDEO].setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mButtonListener != null) {
                    mButtonListener.onDownloadVideoButtonPressed();
                }
            }

        });

        mMenuButtons[BUTTON_SOUND_ON_OFF].setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mButtonListener != null) {
                    mButtonListener.onSoundButtonPressed();
                }
            }
        });

        mMenuButtons[BUTTON_SNAPSHOT].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonListener != null) {
                    mButtonListener.onSnapshotButtonPressed();
                }
            }
        });
    }

    public void setPulldownMenuButtonListener(PulldownMenuButtonListener buttonListener) {
        mButtonListener = buttonListener;
    }


    /**
     * The "on" mic drawable is shown only in CONFIGURATION_MIC; every other configuration shows
     * the "off" drawable.
     */
    public void updateMicButtonState() {
        if (mConfiguration == CONFIGURATION_MIC) {
            mMenuButtons[BUTTON_MIC_ON_OFF].setImageResource(R.drawable.live_menu_mic_on_drawable);
        } else {
            mMenuButtons[BUTTON_MIC_ON_OFF].setImageResource(R.drawable.live_menu_mic_off_drawable);
        }
    }

    /**
     * The icon follows the sound button's enabled state: a disabled button shows the "on" drawable
     * and an enabled one shows the "off" drawable.
     */
    private void updateSoundButtonState() {
        if (!mMenuButtons[BUTTON_SOUND_ON_OFF].isEnabled()) {
            mMenuButtons[BUTTON_SOUND_ON_OFF].setImageResource(R.drawable.live_menu_sound_on_drawable);
        } else {
            mMenuButtons[BUTTON_SOUND_ON_OFF].setImageResource(R.drawable.live_menu_sound_off_drawable);
        }
    }

    /**
     * The configuration must be 0 to 3, otherwise the table lookup throws. For example,
     * CONFIGURATION_VIDEO enables only snapshot and download video.
     */
    public void setConfiguration(int configuration) {
        mConfiguration = configuration;

        Boolean[] buttonsEnabled = CONFIGURATION_TYPE_SETTINGS[configuration];
        for (int i = 0; i < buttonsEnabled.length; i++) {
            mMenuButtons[i].setEnabled(buttonsEnabled[i]);
        }


        updateMicButtonState();
    }

    public void setSoundEnabled(boolean soundEnabled) {
        updateSoundButtonState();
    }

    /**
     * The flag is stored and the camera icon is swapped to match it.
     */
    public void setCameraEnabled(boolean cameraEnabled) {
        mCameraEnabled = cameraEnabled;

        if (mCameraEnabled) {
            mMenuButtons[BUTTON_CAMERA_ON_OFF].setImageResource(R.drawable.live_menu_camera_on_drawable);
        } else {
            mMenuButtons[BUTTON_CAMERA_ON_OFF].setImageResource(R.drawable.live_menu_camera_off_drawable);
        }
    }


    /**
     * Moves the panel by rewriting its top margin, rounded to whole pixels. The cast assumes the
     * parent supplies RelativeLayout.LayoutParams.
     */
    private void setTopMargin(float marginValue) {
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(mFullHeight));
        }
        layoutParams.topMargin = Math.round(marginValue);
        setLayoutParams(layoutParams);
    }


    private void initTouchActions() {
        mTouchView.setOnTouchListener(mTouchListener);
    }


    /**
     * A 5px tolerance: a margin of -3 counts as open, and -6 counts as closed.
     */
    private void updateOpenFlag() {
        mOpen = mCurrentYPos >= -5.0f;
    }

    /**
     * mHighlighted lets a release undo the highlight only when one was applied.
     */
    private void highlight() {
        mHighlighted = true;
        mPullDownTag.setImageResource(R.mipmap.live_view_pull_down_highlight);
        mBackgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vue_green_alpha_strong));
    }

    private void unHighlight() {
        mHighlighted = false;
        mPullDownTag.setImageResource(R.mipmap.live_view_pull_down);
        mBackgroundView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vue_green_alpha));
    }

    /**
     * Top and bottom come from the tag's global visible rect, and left and right are replaced by a
     * band centered on this view's width. For example, a width of 1080 with a size of 60 gives 480
     * to 600.
     */
    private void calculateTagBounds() {
        mPullDownTag.getGlobalVisibleRect(mTagBounds);

        final float centerX = getWidth() / 2.0f;

        mTagBounds.left = Math.round(centerX - mTagBoundsSize);
        mTagBounds.right = Math.round(centerX + mTagBoundsSize);
    }

    /**
     * Edges are inclusive, and the coordinates must be raw screen values to match the global rect.
     */
    private boolean isInTagBounds(int x, int y) {
        return x >= mTagBounds.left && x <= mTagBounds.right &&
                y >= mTagBounds.top && y <= mTagBounds.bottom;
    }


    /**
     * Maps the margin to how far the arrow is pulled out: mInPosition gives 0, -100 of -200 gives
     * 0.5, and 0 gives 1. mInPosition must be nonzero because it is the divisor.
     */
    private void updateInverseArrowPosition() {
        final float percentFromFull = 1.0f - Math.abs(mCurrentYPos / mInPosition);
        mInverseArrow.setArrowPulledOutPercentage(percentFromFull);
    }

    /**
     * Shared by drag moves and post-release updates so both apply the grab's y the same way.
     */
    private void doTouchGrabAction() {
        mCurrentYPos = mTouchGrab.getCurObjectY();

        updateInverseArrowPosition();
        setTopMargin(mCurrentYPos);
    }

    /**
     * A running slide is cancelled even when the touch misses the tag. The grab then starts from
     * wherever the slide stopped. The return value is not used by mTouchListener.
     */
    private boolean onTouchDown(float x, float y, int actionIndex) {
        boolean handled = true;

        calculateTagBounds();

        if (mSliderAction != null) {
            mSliderAction.cancel();
            mSliderAction = null;
        }

        if (isInTagBounds(Math.round(x), Math.round(y))) {
            highlight();

            if (mTouchGrab != null) {
                mTouchGrab.cancel();
            }

            // The grab starts from the touch y and the current margin. It is locked to the
            // vertical axis by ORIENTATION_VERTICAL, and clamped between mInPosition and 0.
            mTouchGrab = new TouchGrab(0.0f, y, 0.0f, mCurrentYPos);
            mTouchGrab.setOrientation(TouchGrab.ORIENTATION_VERTICAL);
            mTouchGrab.setOnTouchGrabReleasedActionListener(this);
            mTouchGrab.maxValue = 0.0f;
            mTouchGrab.minValue = mInPosition;

            // Moves are matched against this index in onTouchMoved.
            mTouchGrabIndex = actionIndex;
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Ignored unless a grab exists and the event comes from the pointer that started it.
     */
    private boolean onTouchMoved(float x, float y, int actionIndex) {
        boolean handled = false;

        if (mTouchGrab != null) {
            if (actionIndex == mTouchGrabIndex) {
                mTouchGrab.onMove(x, y);
                doTouchGrabAction();

                handled = true;
            }
        }

        return handled;
    }

    /**
     * Any release clears the highlight. The grab stays set here so TouchGrab can keep calling
     * onPostReleasePositionUpdate until it finishes.
     */
    private boolean onTouchReleased(float x, float y, int actionIndex) {
        if (mHighlighted) {
            unHighlight();
        }

        boolean handled = false;

        if (mTouchGrab != null) {
            mTouchGrab.onRelease(x, y);
            handled = true;
        }

        return handled;
    }

    /**
     * Raw coordinates are used so touches compare against the screen-space tag bounds. Returning
     * true keeps this view receiving the rest of each gesture.
     */
    View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            float x;
            float y;
            int pointerRef;

            x = event.getRawX();
            y = event.getRawY();
            pointerRef = event.getActionIndex();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    onTouchDown(x, y, pointerRef);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    onTouchReleased(x, y, pointerRef);
                    break;

                case MotionEvent.ACTION_MOVE:
                    onTouchMoved(x, y, pointerRef);
                    break;
            }

            return true;
        }

    };


    /**
     * The new slide starts from mCurrentYPos and reports each step to onPostSlideAction.
     */
    public void slideToPosition(float destPosition) {
        Log.i(TAG, "scrollToPosition called");

        if (mSliderAction != null) {
            mSliderAction.cancel();
        }

        mSliderAction = new EventSliderSlideAction(mCurrentYPos, destPosition, this);
    }

    /**
     * Every step moves the panel. On the final step the slide is cleared and mOpen is recomputed
     * from where it stopped.
     */
    @Override
    public void onPostSlideAction(double newPosition, boolean finished) {
        mCurrentYPos = (float) newPosition;


        updateInverseArrowPosition();
        setTopMargin(mCurrentYPos);

        if (finished) {
            mSliderAction.cancel();
            mSliderAction = null;

            updateOpenFlag();
        }
    }

    /**
     * Called by TouchGrab after release until finished is true. A tap plays a click and slides to
     * the opposite end, judged by mOpen. A swipe leaves the panel where the grab stopped and only
     * recomputes mOpen.
     */
    @Override
    public void onPostReleasePositionUpdate(boolean finished, boolean notSwipe) {
        doTouchGrabAction();

        if (finished) {
            mTouchGrab = null;

            if (notSwipe) {
                playSoundEffect(SoundEffectConstants.CLICK);

                if (mOpen) {
                    slideToPosition(mInPosition);
                } else {
                    slideToPosition(0.0f);
                }
            } else {
                updateOpenFlag();
            }
        }
    }


    /**
     * Every constructor runs initialize, so the panel is inflated and wired however it is created.
     */
    public LiveViewPullDownMenu(Context context) {
        super(context);
        initialize(context);
    }


    public LiveViewPullDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);

    }


    public LiveViewPullDownMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);

    }

}
