/*
 * Draws a horizontal strip of activity thumbnails around a fixed center marker. mCurrentScrollTime
 * is the time under that marker; the thumb nearest it is enlarged and the others shrink toward the
 * edges. That time is written by finger drags and post-release motion through TouchGrab, by
 * animated slides through EventSliderSlideAction, by video position updates while mMoveWithVideo
 * is set, and by onCurrentScrollTimeChanged; each path invalidates, and onDraw recomputes every
 * size and position from the canvas size and that time. ThumbDownloadHelper holds the thumb array
 * and its bitmaps, and drawing asks it to fetch any thumbnail still missing. A bus fast-tick,
 * delivered once registerForBusNotifications is called, moves the loading light over placeholders,
 * raises newly added thumbs and pulses the selection highlight, while tap hit-testing reads the
 * bounds written by the last draw.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.cydenia.vue.R;
import com.cydenia.vue.busnotifications.SystemFastTickEvent;
import com.cydenia.vue.model.ActivityThumb;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vue.util.BusNotificationUtils;
import com.cydenia.vue.util.MathUtil;
import com.cydenia.vue.util.SearchUtil;
import com.cydenia.vue.util.ThumbDownloadHelper;
import com.cydenia.vuesdk.model.VueMediaItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as its own touch listener, as the release callback target of TouchGrab, as the listener
 * of its ThumbDownloadHelper and as the callback target of EventSliderSlideAction; these are wired
 * up in init, doPressAction and slideToPosition.
 */
public class VideoThumbSliderView extends View implements View.OnTouchListener, TouchGrab.OnTouchGrabReleasedAction, ThumbDownloadHelper.ThumbDownloadListener, EventSliderSlideAction.OnSlideAction {
    private static final String TAG = VideoThumbSliderView.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final float MIN_COLOR_PERCENT = 0.75f;//percent above zero offset for back color
    /**
     * Together with MIN_COLOR_PERCENT, bounds the gray of a placeholder: the smallest thumb gets
     * 0.75 of full brightness (191 of 255) and a full-size one 0.9 (230), before the loading light
     * adds to it.
     */
    private static final float MAX_COLOR_PERCENT = 0.9f;

    /**
     * Scale of a side thumb, relative to the full-size center thumb, once it reaches the outer
     * edge of the view; with a 256 px full width an edge thumb is 128 px wide.
     */
    private static final float MIN_SIZE_PERCENT = 0.5f;
    /**
     * Scale of a side thumb whose inner edge touches the center marker, and of the center thumb
     * when its focus is zero; it also sets mActiveBitmapDistance.
     */
    private static final float NEXT_TO_ACTIVE_SIZE_PERCENT = 0.85f;

    /**
     * Peak extra brightness the sweeping loading light adds, as a share of the gap between a
     * placeholder's gray and white; it falls to zero at mLoadingLightDistance away.
     */
    private static final float LOADING_LIGHT_BRIGHTNESS = 0.5f;

    private static final int MAX_MULTIPLE_LOADING_IMAGES = 5;

    /**
     * Number of fast ticks in one full pulse of the selection highlight's alpha.
     */
    private static final long HIGHLIGHT_LOOP_TICKS = 100;

    //--------------------------------------------------------------
    //- Iterface for Listener Call Backs
    //--------------------------------------------------------------
    public interface VideoThumbSliderListener {
        /**
         * Called after every drag or post-release update with the new time, already clamped
         * between mStartTime and mEndTime.
         */
        void onThumbSliderScrollTimeChanged(double newScrollTime);

        /**
         * Called on each finger press the view accepts, before any movement, even if the press
         * turns out to be a tap.
         */
        void onUserGrabbedThumbSlider();

        /**
         * Called only when a drag moves the time from below mEndTime up to mEndTime, not on every
         * update while it stays there.
         */
        void didGotoEndPosition();

        /**
         * Called on a tap over a thumb, before the slide to it starts; isForward is true when the
         * thumb's center time is later than the current time.
         */
        void activitySelected(P2PActivity activitySelected, boolean isForward);

        /**
         * Forwarded unchanged from the ThumbDownloadHelper callback of the same name.
         */
        void requestReloadThumbForActivity(P2PActivity activity);
    }

    //--------------------------------------------------------------
    //- Variables
    //--------------------------------------------------------------
    VideoThumbSliderListener mVideoThumbSliderListener;
    /**
     * Non-null from a press until the grab's release motion reports finished or it is cancelled;
     * onTouch returns true only while it exists, which keeps the gesture's events coming here.
     */
    TouchGrab mSliderTouchGrab;
    /**
     * Running animation toward a target time started by slideToPosition; while it is set,
     * onCurrentScrollTimeChanged does not deselect the chosen thumb.
     */
    EventSliderSlideAction mSliderAction;
    /**
     * Half of this is how far the center thumb's middle moves off the marker as its focus drops to
     * zero; it equals the next-to-active width from prepareDrawValues.
     */
    float mActiveBitmapDistance;
    ThumbDownloadHelper mThumbDownloadHelper;
    int mWidth;
    int mHeight;
    /**
     * Vertical space left above and below the thumbs; the highlight frame also extends by this
     * amount on every side.
     */
    int mYInset;
    int mCenterX;
    float mMaxBitmapWidth;
    float mMaxBitmapHeight;
    float mNextBitmapWidth;
    float mNextBitmapHeight;
    float mMinBitmapWidth;
    float mMinBitmapHeight;
    Paint mThumbBackPaint;
    /**
     * Multiplied by the drawable height to get the full thumb width, so it holds width per unit of
     * height despite its name.
     */
    float mHeightWidthRatio;
    /**
     * Set by videoStartedPlaying and cleared by any touch press or move and by
     * onCurrentScrollTimeChanged; only while it is true do video position updates move the slider.
     */
    boolean mMoveWithVideo;
    /**
     * Index into the thumb array of the chosen thumb, or -1 when none; a value of 0 or above turns
     * on the pulsing highlight.
     */
    int mSelectedIndex;
    Paint mHighlightPaint;
    Bitmap mHighlightBmp;
    /**
     * Destination of the highlight bitmap; onDraw zeroes its left and right each frame, and a zero
     * left and right means no highlight is drawn.
     */
    Rect mHighlightRect;
    Rect mHighlightSourceRect;
    /**
     * Current x of the vertical loading light; it starts at 0 and is stepped by the fast tick
     * between mLoadingLightPosXStart and mLoadingLightPosXEnd.
     */
    float mLoadingLightPosX;
    float mLoadingLightPosXSpeed;
    /**
     * Ticks counted while a thumb is selected; its remainder by HIGHLIGHT_LOOP_TICKS gives the
     * phase of the pulse.
     */
    long mHighlightPulseElapsedTime;
    float mHighlightPulseAlphaPercentage;
    float mLoadingLightPosXStart;
    float mLoadingLightPosXEnd;
    float mLoadingLightDistance;
    Paint mCenterThumbBackPaint;
    /**
     * Rectangle from 0,0 to the full center thumb size, passed to
     * ActivityThumb.generateBitmapBounds the first time a thumbnail is drawn.
     */
    Rect mFullSizeThumbBounds;
    /**
     * Time under the center marker; layout, drag scaling and tap hit-testing all start from the
     * thumb closest to it.
     */
    double mCurrentScrollTime;
    double mEndTime;//this is always the last time still selectable, not necessarily "how much the cart has loaded"
    double mStartTime;//this is always the first time still selectable, not necessarily "how much the cart has loaded". Set after the first load
    double mLastScrollTime;
    Paint mCurrentPositionMarkerPaint;
    /**
     * Array length just before the last addActivities call; thumbs at this index and above take
     * part in the rise-up animation.
     */
    int mAnimateUpFromIndex;
    /**
     * Grows by 0.05 per fast tick from 0 toward mCurrentMaxAnimateUpValue, and each animating
     * thumb reads its own lagged share of it.
     */
    float mAnimateUpValue;
    /**
     * Stopping value for mAnimateUpValue, 0 when the last add brought no new thumbs.
     */
    float mCurrentMaxAnimateUpValue;
    /**
     * Counts fast ticks so the loading light moves on every fourth one only.
     */
    int mLoadingLightCounter;
    int mMaxThumbsOnScreen;

    //--------------------------------------------------------------
    //- Constructors
    //--------------------------------------------------------------
    public VideoThumbSliderView(Context context) {
        super(context);
        init();
    }

    public VideoThumbSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoThumbSliderView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all three constructors; sets the times to the current clock, creates the paints
     * and highlight bitmap, and attaches the download helper and touch listener, so the view works
     * before any setter is called.
     */
    void init() {

        mThumbDownloadHelper = new ThumbDownloadHelper(getContext());
        mThumbDownloadHelper.thumbDownloadListener = this;

        mSelectedIndex = -1;
        mHighlightPulseAlphaPercentage = 1.0f;
        mHighlightPulseElapsedTime = 0;
        // Current wall-clock time converted from milliseconds to seconds; the scroll time starts
        // here, at the later end of the selectable range.
        mEndTime = (new Date()).getTime() / 1000.0;
        mCurrentScrollTime = mEndTime;
        mLastScrollTime = mCurrentScrollTime;

        //TODO - investigate loading multiple thumbnails at a time
        mThumbDownloadHelper.loadMultiplePhotos = false;
        mThumbDownloadHelper.loadingImageCount = 0;

        mYInset = getContext().getResources().getDimensionPixelSize(R.dimen.thumb_slider_y_inset);
        // For a 160 px drawable height this gives a 256 px wide full-size thumb.
        mHeightWidthRatio = 16.0f / 10.0f;

        mThumbBackPaint = new Paint();
        mThumbBackPaint.setColor(ContextCompat.getColor(getContext(), R.color.vue_light_grey));

        mCenterThumbBackPaint = new Paint();
        mCenterThumbBackPaint.setColor(ContextCompat.getColor(getContext(), R.color.vue_light_grey));

        mCurrentPositionMarkerPaint = new Paint();
        mCurrentPositionMarkerPaint.setColor(ContextCompat.getColor(getContext(), R.color.vue_green));
        mCurrentPositionMarkerPaint.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.event_slider_widget_center_marker_width));

        mHighlightPaint = new Paint();
        mHighlightRect = new Rect(0, 0, 0, 0);
        // The whole highlight bitmap is the source, stretched into mHighlightRect at draw time.
        mHighlightBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.thumb_highlight);
        mHighlightSourceRect = new Rect(0, 0, mHighlightBmp.getWidth(), mHighlightBmp.getHeight());

        mFullSizeThumbBounds = new Rect(0, 0, 0, 0);

        // Routes touches to onTouch below, which turns them into grabs and taps.
        setOnTouchListener(this);
    }

    //--------------------------------------------------------------
    //- Increment and Decrement Index
    //--------------------------------------------------------------
    private int getIndexOfCenterPartnerThumb(int centerThumbIndex, boolean leftHasPriority) {
        // Picks the neighbour that brackets mCurrentScrollTime together with the given center
        // thumb: index-1 when the center time is before the scroll time (or equal and
        // leftHasPriority), otherwise index+1. When the center is the first or last entry and the
        // scroll time lies past its outer side, -1 or the array length is returned instead, and
        // callers must treat those as no partner.
        int partnerThumbIndex = 0;
        ActivityThumb centerThumb = mThumbDownloadHelper.activityThumbArray[centerThumbIndex];

        if (centerThumbIndex == 0 && (centerThumb.centerTime < mCurrentScrollTime || (centerThumb.centerTime == mCurrentScrollTime && leftHasPriority))) {
            //left has priority, but center is before cutoff, so no partner
            partnerThumbIndex = -1;
        } else if (centerThumbIndex == mThumbDownloadHelper.activityThumbArray.length-1 && (centerThumb.centerTime > mCurrentScrollTime || (centerThumb.centerTime == mCurrentScrollTime && !leftHasPriority))) {
            // right has priority, but center is after cutoff, so no partner
            partnerThumbIndex = mThumbDownloadHelper.activityThumbArray.length;
        } else if (centerThumb.centerTime < mCurrentScrollTime || (centerThumb.centerTime == mCurrentScrollTime && leftHasPriority)) {
            //partner is one to the right
            partnerThumbIndex = centerThumbIndex - 1;
        } else {
            //partner is one to the left
            partnerThumbIndex = centerThumbIndex + 1;
        }
        return partnerThumbIndex;
    }

    //--------------------------------------------------------------
    //- percentages
    //--------------------------------------------------------------
    private double calculateCenterThumbFocusPercentage(int centerThumbIndex) {// percent center thumb focus
        // Gives 1.0 when the scroll time sits exactly on the thumb's center time, falling linearly
        // toward 0 at the halfway point to its neighbour, or at mEndTime or mStartTime for the
        // first or last thumb. The else branch always has a neighbour in range, since the two
        // cases above catch index 0 with a scroll time at or past its center and the last index
        // with a scroll time at or before it.
        ActivityThumb centerThumb = mThumbDownloadHelper.activityThumbArray[centerThumbIndex];
        double sizePercentage;
        // Example: center time 1000, mEndTime 1100 and scroll time 1050 give 1.0 - 50/100 = 0.5.
        if (centerThumbIndex == 0 && centerThumb.centerTime <= mCurrentScrollTime) {
            //It's the first sorted activity in the array. Focus is zero past this point
            double distance = mEndTime - centerThumb.centerTime; //mEndTime is always later than center thumb (since we are after them), so this is always positive
            double currentDistance = (mCurrentScrollTime - centerThumb.centerTime);
            sizePercentage = 1.0f - (currentDistance / distance);
        } else if (centerThumbIndex == mThumbDownloadHelper.activityThumbArray.length-1 && (centerThumb.centerTime >= mCurrentScrollTime)) {
            //It's the last thumb in the array. Focus is zero past this point
            double distance = mStartTime - centerThumb.centerTime; //mStartTime is always earlier than center thumb (since we are before them), so this is always negative
            // Both distances are negative here, so the ratio is positive: mStartTime 800, center
            // 1000 and scroll 900 give 1.0 - (-100/-200) = 0.5.
            double currentDistance = (mCurrentScrollTime - centerThumb.centerTime);
            sizePercentage = 1.0f - (currentDistance / distance);
        } else {
            //there is a center partner thumb. Focus is based on difference between current position and center point of center thumb and partner thumb
            ActivityThumb compareToThumb;
            if (centerThumb.centerTime < mCurrentScrollTime) {
                compareToThumb = mThumbDownloadHelper.activityThumbArray[centerThumbIndex - 1];
            } else {
                compareToThumb = mThumbDownloadHelper.activityThumbArray[centerThumbIndex + 1];
            }
            // Example: centers at 1000 and 900 with scroll time 980 give a half gap of 50 and a
            // distance of 20, so focus is 1.0 - 20/50 = 0.6.
            double distance = Math.abs(compareToThumb.centerTime - centerThumb.centerTime) / 2.0f; //half the distance between both center points
            double currentDistance = Math.abs(centerThumb.centerTime - mCurrentScrollTime);
            sizePercentage = 1.0f - (currentDistance / distance);
        }

        return sizePercentage;
    }


    private double convertXDistanceToTime(double xDist) {
        //find if looking at overlap after center point
        int centerIndex = SearchUtil.getClosestActivityThumbToTime(mThumbDownloadHelper.activityThumbArray, (long) mCurrentScrollTime);
        // The drag direction only matters when the scroll time equals the center time exactly: a
        // negative xDist then pairs the center with index-1, a positive one with index+1.
        int partnerThumbIndex = getIndexOfCenterPartnerThumb(centerIndex, xDist < 0);

        // One full-size thumb width of finger travel is taken to cover the whole time gap between
        // the center thumb and its partner.
        double xDistance = mMaxBitmapWidth;
        double timeDistance;
        double timeDistPercentage;
        double result;
        ActivityThumb centerThumb = mThumbDownloadHelper.activityThumbArray[centerIndex];

        if (partnerThumbIndex < 0) {
            //center is the first thumb in the list
            timeDistance = Math.abs(centerThumb.centerTime - mEndTime); //we use mEndTime here, because that's where the user sees us starting
        } else if (partnerThumbIndex >= mThumbDownloadHelper.activityThumbArray.length) {
            //center is the last thumb in the list
            timeDistance = Math.abs(centerThumb.centerTime - mStartTime);
        } else {
            //overlap
            ActivityThumb partnerThumb = mThumbDownloadHelper.activityThumbArray[partnerThumbIndex];
            timeDistance = Math.abs(centerThumb.centerTime - partnerThumb.centerTime);
        }
        // Example: partner centers 60 apart and a 300 px full width give 0.2 per pixel, so a 150
        // px drag becomes 30; at either end the gap to mEndTime or mStartTime is used instead.
        timeDistPercentage = timeDistance / xDistance;
        result = (xDist * timeDistPercentage);

        return result;
    }

    //--------------------------------------------------------------
    //- Index for Position
    //--------------------------------------------------------------
    private int getThumbIndexForXPosition(float xPosition) {
        // Returns -1 at once when there are no thumbs, as there is nothing to hit.
        if (mThumbDownloadHelper.activityThumbArray == null || mThumbDownloadHelper.activityThumbArray.length == 0) return -1;

        int centerIndex = SearchUtil.getClosestActivityThumbToTime(mThumbDownloadHelper.activityThumbArray, (long) mCurrentScrollTime);
        // Tests indexes from three below the center one to two above it, using the bounds the last
        // drawThumbs wrote; with the center at 1 and enough thumbs, that is 0 to 3.
        int checkFromIndex = Math.max(0, centerIndex-3);
        int checkToIndex = Math.min(mThumbDownloadHelper.activityThumbArray.length, centerIndex+3);
        int i = -1;
        for (i = checkFromIndex; i < checkToIndex; i++) {
            if (mThumbDownloadHelper.activityThumbArray[i].bounds != null && !mThumbDownloadHelper.activityThumbArray[i].bounds.isEmpty() && MathUtil.isInXBounds(mThumbDownloadHelper.activityThumbArray[i].bounds, (int) xPosition)) {
                //x position is in this thumbs bounds.
                break;
            }
        }
        // When no thumb matched, the loop leaves i equal to checkToIndex, which this test rejects;
        // an empty range leaves i at checkFromIndex and fails the same way.
        if (i >= checkFromIndex && i < checkToIndex) {
            return i;
        }
        return -1;
    }

    //--------------------------------------------------------------
    //- set Listeners
    //--------------------------------------------------------------
    //call backs
    public void setVideoThumbSliderListener(VideoThumbSliderListener videoThumbSliderListener) {
        mVideoThumbSliderListener = videoThumbSliderListener;
    }



    //--------------------------------------------------------------
    //- Life Cycle
    //--------------------------------------------------------------
    public void cleanUp() {
        // Hands cleanup to the helper, drops the listener and cancels any grab or slide so no
        // further callbacks change this view; pair it with unregisterBusNotifications when the
        // view goes away.
        mThumbDownloadHelper.cleanUp();
        mVideoThumbSliderListener = null;
        if (mSliderTouchGrab != null) {
            mSliderTouchGrab.cancel();
            mSliderTouchGrab = null;
        }
        if (mSliderAction != null) {
            mSliderAction.cancel();
            mSliderAction = null;
        }
    }

    public void registerForBusNotifications() {
        // Needed for onSystemFastTickEvent to be delivered; without it the loading light, rise-up
        // animation and highlight pulse stay still.
        BusNotificationUtils.sharedInstance().register(this);
    }

    public void unregisterBusNotifications() {
        BusNotificationUtils.sharedInstance().unregister(this);
    }

    //--------------------------------------------------------------
    //- Get Values
    //--------------------------------------------------------------
    public Bitmap getBitmapThumbnailForActivity(P2PActivity activity) {
        // Returns null when the activity has no thumb, when its thumbnail has not loaded, or when
        // that bitmap has been recycled.
        ActivityThumb activityThumb = mThumbDownloadHelper.getActivityThumbForActivity(activity);
        Bitmap bitmap = null;
        if (activityThumb != null) {
            if (activityThumb.thumbnail != null && !activityThumb.thumbnail.isRecycled()) {
                bitmap = activityThumb.thumbnail;
            }
        }
        return bitmap;
    }

    public double getEarliestTime() {
        // The last array entry is taken as the earliest activity; with no thumbs the current end
        // time is returned.
        if (mThumbDownloadHelper.activityThumbArray == null || mThumbDownloadHelper.activityThumbArray.length == 0) return mEndTime;
        return mThumbDownloadHelper.activityThumbArray[mThumbDownloadHelper.activityThumbArray.length-1].activity.startTime;
    }

    public void updateEndTimeToNow() {
        // Moves the later end of the range to the current clock in seconds; the scroll time is not
        // moved with it.
        mEndTime = (new Date()).getTime() / 1000.0;
    }

    //--------------------------------------------------------------
    //- Edit Values
    //--------------------------------------------------------------
    public void addActivities(ArrayList<P2PActivity> activityList, boolean insertFirst) {
        // The old length is stored first so the thumbs added by this call, at that index and
        // above, rise up.
        mAnimateUpFromIndex = (mThumbDownloadHelper.activityThumbArray == null) ? 0 : mThumbDownloadHelper.activityThumbArray.length;
        mThumbDownloadHelper.addActivities(activityList, insertFirst);
        // The earliest selectable time is 120 before the start of the last array entry's activity,
        // leaving room to scroll past it; the array must be non-empty after the add.
        mStartTime = mThumbDownloadHelper.activityThumbArray[mThumbDownloadHelper.activityThumbArray.length-1].activity.startTime - 120.0;
        // Example: adding 5 thumbs gives a stopping value of 1.0 + 5 x 0.1 = 1.5, which leaves
        // time for the last of them, lagging one tick per index, to finish; no new thumbs gives 0,
        // so nothing animates.
        mCurrentMaxAnimateUpValue = (mThumbDownloadHelper.activityThumbArray.length - mAnimateUpFromIndex) > 0 ? 1.0f + (((float)(mThumbDownloadHelper.activityThumbArray.length - mAnimateUpFromIndex)) * 0.1f) : 0.0f;
        mAnimateUpValue = 0.0f;
        invalidate();
    }

    public void onMediaItemRetrieved(VueMediaItem videoItem, int index) {
        // Passes the retrieved item to the helper, then redraws so any change to the thumbs shows.
        mThumbDownloadHelper.onMediaItemRetrieved(videoItem, index);
        invalidate();
    }

    public int onActivitySelected(int index) {
        // Returns +1 when the slide toward the chosen thumb moves to a later time, otherwise -1.
        return selectIndex(index);
    }

    public void deselectActivity() {
        // Only clears the index; the pulse stops on the next tick and the highlight disappears on
        // the next draw.
        mSelectedIndex = -1;
    }

    private boolean isActivitySelected() {
        return mSelectedIndex >= 0;
    }

    public void slideToPosition(double slideToPosition) {
        // A new slide replaces any running one, starting from the current scroll time; it reports
        // each step through onPostSlideAction.
        if (mSliderAction != null) mSliderAction.cancel();
        mSliderAction = new EventSliderSlideAction(mCurrentScrollTime, slideToPosition, this);
    }

    public ActivityThumb getCenterActivityThumb() {
        // Returns null when the search finds no thumb closest to the current time.
        int centerIndex = SearchUtil.getClosestActivityThumbToTime(mThumbDownloadHelper.activityThumbArray, (long)mCurrentScrollTime);
        return (centerIndex == -1) ? null : mThumbDownloadHelper.activityThumbArray[centerIndex];
    }

    //--------------------------------------------------------------
    //- prepare Draw
    //--------------------------------------------------------------
    private void prepareDrawValues(Canvas canvas) {
        // Recomputed on every draw, so layout follows size changes without a separate size
        // callback.
        mWidth = canvas.getWidth();
        mHeight = canvas.getHeight() - (mYInset * 2);
        mCenterX = mWidth / 2;

        // The light travels from one view width left of the view to two widths right, so it is
        // fully off screen at both ends; at a tenth of the width per step, one sweep takes 30
        // steps.
        mLoadingLightPosXSpeed = (float)mWidth / 10.0f;
        mLoadingLightPosXStart = -mWidth;
        mLoadingLightPosXEnd = (float)mWidth * 2.0f;
        mLoadingLightDistance = mWidth;

        //MAX Sizes
        mMaxBitmapHeight = mHeight;
        // Example: a 200 px canvas with a 20 px inset leaves mHeight 160, so full size is 256 x
        // 160, next-to-active 217.6 x 136 and minimum 128 x 80.
        mMaxBitmapWidth = mMaxBitmapHeight * mHeightWidthRatio;
        mFullSizeThumbBounds.right = Math.round(mMaxBitmapWidth);
        mFullSizeThumbBounds.bottom = Math.round(mMaxBitmapHeight);

        mNextBitmapWidth = mMaxBitmapWidth * NEXT_TO_ACTIVE_SIZE_PERCENT;
        mNextBitmapHeight = mMaxBitmapHeight * NEXT_TO_ACTIVE_SIZE_PERCENT;

        mMinBitmapWidth = mMaxBitmapWidth * MIN_SIZE_PERCENT;
        mMinBitmapHeight = mMaxBitmapHeight * MIN_SIZE_PERCENT;

        mActiveBitmapDistance = mNextBitmapWidth;
        // With a 1080 px wide canvas and a 256 px full width this is (int)(1080 / 128) + 1 = 9.
        mMaxThumbsOnScreen = ((int)((float)mWidth / (mMaxBitmapWidth / 2.0f)))+1; //the divide by 2.0f is assuming that they'll all be pretty much at minimum size, and as few as 2 images are visible, while the rest move out on the side.
    }

    //--------------------------------------------------------------
    //- Draw
    //--------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        // The marker is drawn first, so thumbs cover it; the highlight rect is cleared before
        // drawThumbs so it only shows when this frame's center thumb is the selected one.
        super.onDraw(canvas);
        prepareDrawValues(canvas);
        drawCurrentPositionMarker(canvas);
        mHighlightRect.left = 0;
        mHighlightRect.right = 0;
        drawThumbs(canvas);
    }

    private void drawCurrentPositionMarker(Canvas canvas) {
        // The line spans the full canvas height, insets included.
        canvas.drawLine(mCenterX, 0, mCenterX, mHeight + (mYInset * 2), mCurrentPositionMarkerPaint);
    }

    private void drawHighlight(Canvas canvas) {
        // A zero left and right edge is the no-highlight marker set in onDraw.
        if (mHighlightRect.left != 0 || mHighlightRect.right != 0) {
            mHighlightPaint.setAlpha(Math.round(255.0f * mHighlightPulseAlphaPercentage));
            canvas.drawBitmap(mHighlightBmp, mHighlightSourceRect, mHighlightRect, mHighlightPaint);
        }
    }

    private void drawThumbs(Canvas canvas) {
        //check if nothing should draw
        if (mThumbDownloadHelper.activityThumbArray == null) return;

        // Only the thumbs laid out below keep bounds, so a tap cannot match a thumb by bounds left
        // from an earlier frame.
        for (ActivityThumb eachThumb : mThumbDownloadHelper.activityThumbArray) {
            eachThumb.bounds.setEmpty();
        }

        //find center thumb
        int centerIndex = SearchUtil.getClosestActivityThumbToTime(mThumbDownloadHelper.activityThumbArray, (long) mCurrentScrollTime);

        //check if found center
        if (centerIndex == -1) return;

        //set up center thumb bounds and paint
        initCenterThumbBoundsAndPaint(canvas, centerIndex);

        //draw to left
        ActivityThumb centerThumb = mThumbDownloadHelper.activityThumbArray[centerIndex];
        // Walks to higher indexes, placing each thumb with its right edge on the left edge of the
        // one just placed, until a left edge reaches 0 or the array ends.
        int curX = centerThumb.bounds.left;
        int curIndex = centerIndex+1;
        while (curX > 0 && curIndex < mThumbDownloadHelper.activityThumbArray.length) {
            drawThumbToLeftOfPoint(canvas, curIndex, mThumbDownloadHelper.activityThumbArray[curIndex-1].bounds.left);
            curX = mThumbDownloadHelper.activityThumbArray[curIndex].bounds.left;
            curIndex++;
        }

        //draw to right
        curIndex = centerIndex-1;
        curX = centerThumb.bounds.right;
        // Mirror walk to lower indexes, each thumb's left edge on the right edge of the one
        // before, until a right edge reaches the view width or index 0 is placed.
        while (curX < mWidth && curIndex >= 0) {
            drawThumbToRightOfPoint(canvas, curIndex, mThumbDownloadHelper.activityThumbArray[curIndex+1].bounds.right);
            curX = mThumbDownloadHelper.activityThumbArray[curIndex].bounds.right;
            curIndex--;
        }

        // The highlight goes over the side thumbs and under the center thumb, whose bounds were
        // fixed earlier but which is drawn last so it sits on top.
        drawHighlight(canvas);
        drawCenterThumb(canvas, centerIndex);
    }

    private float convertThumbBoundsForAnimateUp(ActivityThumb thumb, int index) {
        float resultPercent = 1.0f;
        // Runs only while the animation is still rising and only for thumbs added by the last
        // addActivities; each thumb starts one tick after the one before it, since 0.05 x 20 is
        // one step.
        if (mAnimateUpValue < mCurrentMaxAnimateUpValue && index >= mAnimateUpFromIndex) {
            int indexDif = index - mAnimateUpFromIndex;
            // timesVal works out to round(20 x mAnimateUpValue - indexDif); at 20 or above the
            // thumb is full height and 1.0 is returned.
            int timesVal = Math.round((mAnimateUpValue - ((float)indexDif * 0.05f)) * 20.0f);
            if (timesVal < 20) {
                float lastVal = 1.0f;
                resultPercent = 0.0f;
                // The loop sums to 1 - 0.8^(timesVal - 1): timesVal 5 gives 1 - 0.4096 = 0.5904,
                // and a timesVal of 1 or less leaves 0, a thumb with no height.
                for (int i = 1; i < timesVal; i++) {
                    resultPercent += 0.2f * lastVal;
                    lastVal *= 0.8f;
                }
                // Only the top moves, so the thumb grows upward from a fixed bottom; the returned
                // fraction lets the caller crop the bitmap source to the same share.
                int newHeight = Math.round(((float)(thumb.bounds.bottom - thumb.bounds.top)) * resultPercent);
                thumb.bounds.top = thumb.bounds.bottom - newHeight;
            }
        }
        return resultPercent;
    }

    private void initCenterThumbBoundsAndPaint(Canvas canvas, int centerThumbIndex) {
        //do init

        ActivityThumb centerThumb = mThumbDownloadHelper.activityThumbArray[centerThumbIndex];
        // Focus scales the center thumb from the next-to-active size at 0 up to full size at 1.
        double sizePercentage = calculateCenterThumbFocusPercentage(centerThumbIndex);
        double nextWidth = mMaxBitmapWidth * NEXT_TO_ACTIVE_SIZE_PERCENT;
        double nextHeight = mMaxBitmapHeight * NEXT_TO_ACTIVE_SIZE_PERCENT;
        double drawWidth = nextWidth + ((mMaxBitmapWidth - nextWidth) * sizePercentage);
        double drawHeight = nextHeight + ((mMaxBitmapHeight - nextHeight) * sizePercentage);
        // The thumb's middle sits on the marker at focus 1 and half of mActiveBitmapDistance off
        // it at 0: with 540 as center, 217.6 as distance and focus 0.5, a thumb whose center time
        // is before the scroll time is centered at 540 - 108.8 + 54.4 = 485.6.
        double bitmapCenterPos;

        //do we split left or right
        if (centerThumb.centerTime < mCurrentScrollTime) {
            //split to the right
            bitmapCenterPos = (double)mCenterX - ((double)mActiveBitmapDistance / 2.0f) + (((double) mActiveBitmapDistance / 2.0f) * sizePercentage);
        } else {
            //split to the left
            bitmapCenterPos = (double)mCenterX + ((double)mActiveBitmapDistance / 2.0f) - (((double) mActiveBitmapDistance / 2.0f) * sizePercentage);
        }

        //commit bounds
        centerThumb.bounds.left = (int) Math.round(bitmapCenterPos) - (int) Math.round(drawWidth / 2.0f);
        centerThumb.bounds.right = centerThumb.bounds.left + (int) Math.round(drawWidth);
        // The top is set from the bottom, so a smaller thumb keeps its base on the same line as
        // the others.
        centerThumb.bounds.top = mYInset + (mHeight - (int) Math.round(drawHeight));
        centerThumb.bounds.bottom = mYInset + mHeight;

        //back color and dimming spotlight
        double maxSizeDif = (mMaxBitmapWidth - mMinBitmapWidth);
        // 0 for a minimum-width thumb and 1 for full width; at next-to-active width it is 1 - (256
        // - 217.6) / 128 = 0.7.
        double lightPercentage = 1.0f - ((mMaxBitmapWidth - drawWidth) / maxSizeDif);

        // The expression left + (right - left) reduces to the right edge, so the distance to the
        // light is measured from there.
        float distanceFromLight = Math.abs(centerThumb.bounds.left + (centerThumb.bounds.right - centerThumb.bounds.left) - mLoadingLightPosX);

        //light is vertical, so check if within a certain distance using abs value of difference in x pos
        double lightRayPercentage = distanceFromLight > mLoadingLightDistance ? 0 : LOADING_LIGHT_BRIGHTNESS - ((distanceFromLight / mLoadingLightDistance) * LOADING_LIGHT_BRIGHTNESS);

        // Gray level from 0.75 at minimum size to 0.9 at full; the light then adds up to half of
        // what remains to white, so a channel stays below 255 and cannot spill into its neighbour.
        double colorDif = MIN_COLOR_PERCENT + ((MAX_COLOR_PERCENT - MIN_COLOR_PERCENT) * lightPercentage);

        double lightRayMax = 1.0f - colorDif;

        double lightRayDif = (lightRayMax * lightRayPercentage);
        int colValInt = (int) Math.round(255.0 * colorDif);
        int colLightInt = (int) Math.round(255.0 * lightRayDif);

        // The same value in red, green and blue gives an opaque gray.
        mCenterThumbBackPaint.setColor(0xFF000000 | ((colValInt + colLightInt) << 16) | ((colValInt + colLightInt) << 8) | (colValInt + colLightInt));

        //highlight rect
        if (mSelectedIndex == centerThumbIndex && !centerThumb.activity.isGapActivity()) {
            //and then commit highlight values
            mHighlightRect.top = centerThumb.bounds.top - mYInset;
            // The frame is only set when the center thumb is the selected one and not a gap entry;
            // it reaches mYInset beyond the thumb on each side.
            mHighlightRect.bottom = centerThumb.bounds.bottom + mYInset;
            mHighlightRect.left = centerThumb.bounds.left - mYInset;
            mHighlightRect.right = centerThumb.bounds.right + mYInset;
        }
    }

    private void drawCenterThumb(Canvas canvas, int centerThumbIndex) {
        ActivityThumb centerThumb = mThumbDownloadHelper.activityThumbArray[centerThumbIndex];
        //draw
        if (!centerThumb.activity.isGapActivity()) {
            // Reached only for non-gap entries; gap entries keep their bounds for layout and taps
            // but draw nothing.
            float bitmapPercentage = convertThumbBoundsForAnimateUp(centerThumb, centerThumbIndex);

            if (centerThumb.thumbnail != null && !centerThumb.thumbnail.isRecycled()) {
                // Source bounds are computed once per thumb against the full-size rectangle and
                // reused on later frames.
                if (centerThumb.bitmapBounds == null) {
                    centerThumb.generateBitmapBounds(mFullSizeThumbBounds);
                }
                Rect drawBitmapRect = centerThumb.bitmapBounds;
                // During the rise-up only the top share of the bitmap is used, matching the
                // shortened destination so the image is not squashed.
                if (bitmapPercentage < 1.0f) {
                    int newHeight = Math.round(((float)(centerThumb.bitmapBounds.bottom - centerThumb.bitmapBounds.top)) * bitmapPercentage);
                    drawBitmapRect = new Rect(centerThumb.bitmapBounds.left, centerThumb.bitmapBounds.top, centerThumb.bitmapBounds.right, centerThumb.bitmapBounds.top + newHeight);
                }
                canvas.drawBitmap(centerThumb.thumbnail, drawBitmapRect, centerThumb.bounds, null);
            } else {
                // With no usable bitmap a gray placeholder is drawn and the helper is asked for
                // the image; the request is repeated on every frame drawn until a bitmap is there.
                canvas.drawRect(centerThumb.bounds, mCenterThumbBackPaint);
                mThumbDownloadHelper.checkDownloadBitmapForThumb(centerThumb);
            }
        }
    }

    private void drawThumbToLeftOfPoint(Canvas canvas, int thumbIndex, int rightX) {
        ActivityThumb thumbToDraw = mThumbDownloadHelper.activityThumbArray[thumbIndex];

        //do sizing and positioning
        double totalDistFromCenter = mCenterX;
        // 1 when the right edge is on the center marker and 0 at the view's left edge, clamped so
        // thumbs further out keep minimum size: with center 540, a right edge at 270 gives 0.5 and
        // a width of 128 + 89.6 x 0.5 = 172.8, rounded to 173.
        double sizePercentage = (rightX / totalDistFromCenter);
        sizePercentage = sizePercentage < 0.0f ? 0.0f : sizePercentage;

        double widthDif = mNextBitmapWidth - mMinBitmapWidth;
        double heightDif = mNextBitmapHeight - mMinBitmapHeight;

        double drawWidth = mMinBitmapWidth + (widthDif * sizePercentage);
        double drawHeight = mMinBitmapHeight + (heightDif * sizePercentage);

        // The right edge is given and the left is derived from the width, so this thumb abuts the
        // one placed before it.
        thumbToDraw.bounds.left = rightX - (int) Math.round(drawWidth);
        thumbToDraw.bounds.right = rightX;
        thumbToDraw.bounds.top = mYInset + (mHeight - (int) Math.round(drawHeight));
        thumbToDraw.bounds.bottom = mYInset + mHeight;

        //draw
        if (!thumbToDraw.activity.isGapActivity()) {
            double maxSizeDif = (mMaxBitmapWidth - mMinBitmapWidth);
            double lightPercentage = 1.0f - ((mMaxBitmapWidth - drawWidth) / maxSizeDif);

            // Same right-edge distance to the loading light as for the center thumb.
            float distanceFromLight = Math.abs(thumbToDraw.bounds.left + (thumbToDraw.bounds.right - thumbToDraw.bounds.left) - mLoadingLightPosX);

            //light is vertical, so check if within a certain distance using abs value of difference in x pos
            double lightRayPercentage = distanceFromLight > mLoadingLightDistance ? 0 : LOADING_LIGHT_BRIGHTNESS - ((distanceFromLight / mLoadingLightDistance) * LOADING_LIGHT_BRIGHTNESS);
            double colorDif = MIN_COLOR_PERCENT + ((MAX_COLOR_PERCENT - MIN_COLOR_PERCENT) * lightPercentage);

            double lightRayMax = 1.0f - colorDif;

            double lightRayDif = (lightRayMax * lightRayPercentage);
            int colValInt = (int) Math.round(255.0 * colorDif);
            int colLightInt = (int) Math.round(255.0 * lightRayDif);

            // Example: a minimum-size placeholder with the light right on it gets 191 + 32 = 223
            // per channel.
            mThumbBackPaint.setColor(0xFF000000 | ((colValInt + colLightInt) << 16) | ((colValInt + colLightInt) << 8) | (colValInt + colLightInt));


            // Applied after the side bounds are set; it may move the top down and returns the
            // share used to crop the source.
            float bitmapPercentage = convertThumbBoundsForAnimateUp(thumbToDraw, thumbIndex);
            if (thumbToDraw.thumbnail != null && !thumbToDraw.thumbnail.isRecycled()) {
                if (thumbToDraw.bitmapBounds == null) {
                    thumbToDraw.generateBitmapBounds(mFullSizeThumbBounds);
                }
                Rect drawBitmapRect = thumbToDraw.bitmapBounds;
                if (bitmapPercentage < 1.0f) {
                    int newHeight = Math.round(((float)(thumbToDraw.bitmapBounds.bottom - thumbToDraw.bitmapBounds.top)) * bitmapPercentage);
                    drawBitmapRect = new Rect(thumbToDraw.bitmapBounds.left, thumbToDraw.bitmapBounds.top, thumbToDraw.bitmapBounds.right, thumbToDraw.bitmapBounds.top + newHeight);
                }
                canvas.drawBitmap(thumbToDraw.thumbnail, drawBitmapRect, thumbToDraw.bounds, null);
            } else {
                canvas.drawRect(thumbToDraw.bounds, mThumbBackPaint);
                mThumbDownloadHelper.checkDownloadBitmapForThumb(thumbToDraw);
            }
        }
    }

    private void drawThumbToRightOfPoint(Canvas canvas, int thumbIndex, int leftX) {
        ActivityThumb thumbToDraw = mThumbDownloadHelper.activityThumbArray[thumbIndex];

        //do sizing and positioning
        double totalDistFromCenter = mCenterX;
        // Mirror of the left side: 1 when the left edge is on the marker and 0 at the view's right
        // edge, since (2 x center - leftX) / center falls from 1 to 0 across that half; with
        // center 540, a left edge at 810 gives 0.5.
        double sizePercentage = (mCenterX - (leftX - mCenterX)) / totalDistFromCenter;
        sizePercentage = sizePercentage < 0.0f ? 0.0f : sizePercentage;

        double widthDif = mNextBitmapWidth - mMinBitmapWidth;
        double heightDif = mNextBitmapHeight - mMinBitmapHeight;

        double drawWidth = mMinBitmapWidth + (widthDif * sizePercentage);
        double drawHeight = mMinBitmapHeight + (heightDif * sizePercentage);

        // The left edge is given, so this thumb abuts the one placed before it on its left.
        thumbToDraw.bounds.left = leftX;
        thumbToDraw.bounds.right = (int) Math.round(drawWidth) + leftX;
        thumbToDraw.bounds.top = mYInset + (mHeight - (int) Math.round(drawHeight));
        thumbToDraw.bounds.bottom = mYInset + mHeight;

        //draw
        if (!thumbToDraw.activity.isGapActivity()) {
            double maxSizeDif = (mMaxBitmapWidth - mMinBitmapWidth);
            double lightPercentage = 1.0f - ((mMaxBitmapWidth - drawWidth) / maxSizeDif);

            float distanceFromLight = Math.abs(thumbToDraw.bounds.left + (thumbToDraw.bounds.right - thumbToDraw.bounds.left) - mLoadingLightPosX);

            //light is vertical, so check if within a certain distance using abs value of difference in x pos
            double lightRayPercentage = distanceFromLight > mLoadingLightDistance ? 0 : LOADING_LIGHT_BRIGHTNESS - ((distanceFromLight / mLoadingLightDistance) * LOADING_LIGHT_BRIGHTNESS);

            double colorDif = MIN_COLOR_PERCENT + ((MAX_COLOR_PERCENT - MIN_COLOR_PERCENT) * lightPercentage);

            double lightRayMax = 1.0f - colorDif;

            double lightRayDif = (lightRayMax * lightRayPercentage);
            int colValInt = (int) Math.round(255.0 * colorDif);
            int colLightInt = (int) Math.round(255.0 * lightRayDif);

            mThumbBackPaint.setColor(0xFF000000 | ((colValInt + colLightInt) << 16) | ((colValInt + colLightInt) << 8) | (colValInt + colLightInt));


            float bitmapPercentage = convertThumbBoundsForAnimateUp(thumbToDraw, thumbIndex);
            if (thumbToDraw.thumbnail != null && !thumbToDraw.thumbnail.isRecycled()) {
                if (thumbToDraw.bitmapBounds == null) {
                    thumbToDraw.generateBitmapBounds(mFullSizeThumbBounds);
                }
                Rect drawBitmapRect = thumbToDraw.bitmapBounds;
                if (bitmapPercentage < 1.0f) {
                    int newHeight = Math.round(((float)(thumbToDraw.bitmapBounds.bottom - thumbToDraw.bitmapBounds.top)) * bitmapPercentage);
                    drawBitmapRect = new Rect(thumbToDraw.bitmapBounds.left, thumbToDraw.bitmapBounds.top, thumbToDraw.bitmapBounds.right, thumbToDraw.bitmapBounds.top + newHeight);
                }
                canvas.drawBitmap(thumbToDraw.thumbnail, drawBitmapRect, thumbToDraw.bounds, null);
            } else {
                canvas.drawRect(thumbToDraw.bounds, mThumbBackPaint);
                mThumbDownloadHelper.checkDownloadBitmapForThumb(thumbToDraw);
            }
        }
    }


    //--------------------------------------------------------------
    //- On Touch
    //--------------------------------------------------------------
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // With no thumbs false is returned, so the view does not claim the gesture.
        if (mThumbDownloadHelper.activityThumbArray == null || mThumbDownloadHelper.activityThumbArray.length == 0) return false;
        int index = motionEvent.getActionIndex();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A press is accepted only while the scroll time is at or after mStartTime;
                // otherwise no grab is made and the move and release cases do nothing.
                if (mCurrentScrollTime >= mStartTime) {
                    mMoveWithVideo = false;//user grabbed, cancel moving with video
                    doPressAction(motionEvent.getX(), motionEvent.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mMoveWithVideo = false;//user grabbed, cancel moving with video
                doMoveAction(motionEvent.getX(), motionEvent.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                doReleaseAction(motionEvent.getX(), motionEvent.getY());
                break;
        }
        // True while a grab exists, which keeps the later events of this gesture coming here.
        return mSliderTouchGrab != null;
    }

    private void doSliderTouchGrabEvent() {
        if (mSliderTouchGrab != null) {
            // deselect
            deselectActivity();

            // scroll timeline
            float xDif = mSliderTouchGrab.getXDifAccumulated();
            // The accumulated x difference from the grab is turned into time by the pixels-to-time
            // scale of the current center pair.
            double timeDif = convertXDistanceToTime(xDif);

            boolean wasPastEndTime = (mCurrentScrollTime >= mEndTime);//only notify the end position when it is newly reached

            // Subtracted, so a positive x difference moves to an earlier time, and the result is
            // clamped to the selectable range before the listener is told.
            mCurrentScrollTime -= timeDif;

            if (mCurrentScrollTime < mStartTime) {
                mCurrentScrollTime = mStartTime;
            } else if (mCurrentScrollTime > mEndTime) {
                mCurrentScrollTime = mEndTime;
            }

            if (mVideoThumbSliderListener != null) {
                mVideoThumbSliderListener.onThumbSliderScrollTimeChanged(mCurrentScrollTime);
            }

            if (!wasPastEndTime && mCurrentScrollTime >= mEndTime) {
                if (mVideoThumbSliderListener != null) {
                    mVideoThumbSliderListener.didGotoEndPosition();
                }
            }

            invalidate();
        }
    }

    private int selectIndex(int index) {
        mSelectedIndex = index; //just update the visuals and center

        // stop grabbing
        if (mSliderTouchGrab != null) {
            mSliderTouchGrab.cancel();
            mSliderTouchGrab = null;
        }


        //slide to activity
        long destTime = mThumbDownloadHelper.activityThumbArray[mSelectedIndex].centerTime;
        // The slide targets the chosen thumb's center time, where its focus is 1.0; the index is
        // used as given, so it must lie inside the array.
        slideToPosition(destTime);
        return mCurrentScrollTime < destTime ? 1 : -1;//return 1 if animating to later, otherwise -1 (the sign)
    }

    private void doPressAction(float x, float y) {
        //broadcast where the user actively grabbed this. Not necessarily scrolling with movement
        if (mVideoThumbSliderListener != null) {
            // Sent before anything else changes, even though the press may turn out to be a tap.
            mVideoThumbSliderListener.onUserGrabbedThumbSlider();
        }

        // Deselect the activity in case there was one
        deselectActivity();

        // Cancel Events
        if (mSliderAction != null) {
            mSliderAction.cancel();
            mSliderAction = null;
        }

        if (mSliderTouchGrab != null) mSliderTouchGrab.cancel();//shouldn't get here, but if we somehow do, we should just make sure to cancel and remove the old one first
        // A fresh grab starts at the press point; its release motion arrives in
        // onPostReleasePositionUpdate.
        mSliderTouchGrab = new TouchGrab(x, y, 0.0f, 0.0f);
        mSliderTouchGrab.setOnTouchGrabReleasedActionListener(this);
    }

    private void doMoveAction(float x, float y) {
        if (mSliderTouchGrab != null) {
            // Each move updates the grab and applies its movement to the scroll time at once.
            mSliderTouchGrab.onMove(x, y);
            doSliderTouchGrabEvent();
        }
    }

    private void doReleaseAction(float x, float y) {
        if (mSliderTouchGrab != null) {
            mSliderTouchGrab.onRelease(x, y);
            doSliderTouchGrabEvent();

            // A tap picks the thumb under the release x from the last frame's bounds; the listener
            // is told first, then selectIndex cancels this grab and starts the slide.
            if (mSliderTouchGrab.wasTap()) {
                int index = getThumbIndexForXPosition(x);
                if (index >= 0 && index < mThumbDownloadHelper.activityThumbArray.length) {
                    if (mVideoThumbSliderListener != null) {
                        // Direction is worked out from the time before the slide begins.
                        boolean isForward = mCurrentScrollTime < mThumbDownloadHelper.activityThumbArray[index].centerTime;
                        mVideoThumbSliderListener.activitySelected(mThumbDownloadHelper.activityThumbArray[index].activity, isForward);
                    }
                    selectIndex(index);
                }
            }
        }
    }

    //--------------------------------------------------------------
    //- Do Stop Scroll
    //--------------------------------------------------------------
    public void cancelScrolling() {
        // Stops both a drag or its release motion and a running slide; the scroll time stays where
        // it is.
        if (mSliderTouchGrab != null) {
            mSliderTouchGrab.cancel();
            mSliderTouchGrab = null;
        }
        if (mSliderAction != null) {
            mSliderAction.cancel();
            mSliderAction = null;
        }
    }

    //--------------------------------------------------------------
    //- Videostream
    //--------------------------------------------------------------
    public void videoStartedPlaying() {
        // From here on onVideoUpdatedPosition moves the slider, until a touch or
        // onCurrentScrollTimeChanged clears the flag.
        mMoveWithVideo = true;
    }

    public void onVideoUpdatedPosition(double videoTime) {
        // Sets the time directly, with no clamping and no listener call.
        if (mMoveWithVideo) {
            mCurrentScrollTime = videoTime;
            invalidate();
        }
    }

    //--------------------------------------------------------------
    //- On Touch grab Handler
    //--------------------------------------------------------------
    @Override
    public void onPostReleasePositionUpdate(boolean finished, boolean notSwipe) {
        // Keeps applying the grab's motion after the finger lifts; doSliderTouchGrabEvent does
        // nothing if selectIndex has already cleared the grab. When finished the grab is dropped,
        // so onTouch stops claiming events.
        doSliderTouchGrabEvent();

        if (finished) {
            mSliderTouchGrab = null;
        }
    }

    //--------------------------------------------------------------
    //- On Slide Action Handler
    //--------------------------------------------------------------
    @Override
    public void onPostSlideAction(double newSlideTime, boolean finished) {
        // The slide's time is taken as is, without clamping or listener calls, and the view
        // redraws each step.
        mCurrentScrollTime = newSlideTime;

        if (finished) {
            // The finished slide is cleared so a later onCurrentScrollTimeChanged can deselect
            // again.
            mSliderAction.cancel();
            mSliderAction = null;
        }

        invalidate();
    }

    public void onCurrentScrollTimeChanged(double newScrollTime) {
        //stop grabbing
        if (mSliderTouchGrab != null) {
            mSliderTouchGrab.cancel();
            mSliderTouchGrab = null;
        }

        //deselect activity if outside range
        if (isActivitySelected() && mSliderAction == null) {
            // While a thumb is selected and no slide is running, deselection happens only once the
            // new time crosses into the neighbour on the side it moves toward.
            ActivityThumb neighbourThumb = null;
            if (newScrollTime < mCurrentScrollTime) {//moving to the past: use selected +1, as the time will never be later than that. Later times are earlier activities
                int currentIndex = mSelectedIndex; //selected index of active activity. Doesn't move with the time scroll. Use that for getting same activity
                if (currentIndex < mThumbDownloadHelper.activityThumbArray.length-1) {
                    neighbourThumb = mThumbDownloadHelper.activityThumbArray[currentIndex + 1];
                }
                // Example: selected index 3 with neighbour 4 ending at 500; moving back to 480 is
                // below that end, so the selection is dropped.
                if (neighbourThumb != null && newScrollTime < neighbourThumb.activity.endTime) {
                    deselectActivity();
                }
            } else if (newScrollTime > mCurrentScrollTime) {//moving to the future: use selected -1, as the time will never be earlier than that. Earlier times are later activities
                int currentIndex = mSelectedIndex; //selected index of active activity. Doesn't move with the time scroll. Use that for getting same activity
                if (currentIndex > 0) {
                    neighbourThumb = mThumbDownloadHelper.activityThumbArray[currentIndex - 1];
                }
                if (neighbourThumb != null && newScrollTime > neighbourThumb.activity.startTime) {
                    deselectActivity();
                }
            }
        }

        // While a selection remains, the incoming time is ignored and the view stays on the
        // selected thumb.
        if (!isActivitySelected()) {
            //no activity selected, follow the new time
            mCurrentScrollTime = newScrollTime;
        }

        // Any external time change stops following the video until videoStartedPlaying is called
        // again.
        mMoveWithVideo = false;
        invalidate();
    }

    //--------------------------------------------------------------
    //- Download Helper
    //--------------------------------------------------------------
    //TODO - investigate loading multiple thumbnails at a time
    public void setLoadMultiplePhotos(boolean isLoadMultiple) {
        // Forwards the flag to the helper; init starts it at false.
        mThumbDownloadHelper.loadMultiplePhotos = isLoadMultiple;
    }

    //--------------------------------------------------------------
    //- Thumb Download Helper Listener
    //--------------------------------------------------------------
    @Override
    public void requestReloadThumbForActivity(P2PActivity activity) {
        // Relays the helper's reload request to the owner, if one is set.
        if (mVideoThumbSliderListener != null) {
            mVideoThumbSliderListener.requestReloadThumbForActivity(activity);
        }
    }

    @Override
    public void thumbBitmapDownloaded() {
        //TODO - initiate additional thumbnail load. This should check if it's currently on the screen to do.
    }

    //--------------------------------------------------------------
    //- Animation Ticks
    //--------------------------------------------------------------
    @Subscribe
    public void onSystemFastTickEvent(SystemFastTickEvent systemFastTickEvent) {
        // Collects whether any of the three animations changed, so the view is invalidated at most
        // once per tick.
        boolean redraw = false;
        //check loading pulse
        mLoadingLightCounter++;
        // The counter is reset to 0 when it reaches 4, so the light steps on every fourth tick;
        // one sweep of 30 steps takes 120 ticks.
        if (mLoadingLightCounter % 4 == 0) {
            // mLoadingLightPosXEnd stays 0 until the first draw sets the sweep range, so the light
            // does not move before layout.
            if (mLoadingLightPosXEnd != 0) {
                mLoadingLightPosX += mLoadingLightPosXSpeed;
                if (mLoadingLightPosX > mLoadingLightPosXEnd) {
                    // Wraps back by the full travel of three view widths, keeping any overshoot
                    // instead of snapping to the start.
                    mLoadingLightPosX -= (mLoadingLightPosXEnd - mLoadingLightPosXStart);
                }
                redraw = true;
            }
            if (mLoadingLightCounter == 4) {
                mLoadingLightCounter = 0;
            }
        }

        //check if need animate up
        if (mAnimateUpValue < mCurrentMaxAnimateUpValue) {
            // Example: with a stopping value of 1.5, rising by 0.05 per tick takes 30 ticks, and
            // the last step is clamped to the stop.
            mAnimateUpValue += 0.05f;

            //check not going past max
            if (mAnimateUpValue > mCurrentMaxAnimateUpValue) {
                mAnimateUpValue = mCurrentMaxAnimateUpValue;
            }
            redraw = true;
        }

        //check if activity selected, then pulse
        if (isActivitySelected()) {
            // Alpha is 1.0 at the start of each 100-tick loop and 0.5 at tick 50.
            mHighlightPulseElapsedTime++;
            long elapsedInLoop = mHighlightPulseElapsedTime % HIGHLIGHT_LOOP_TICKS;
            mHighlightPulseAlphaPercentage = 0.5f + ((((float)Math.cos(((float)elapsedInLoop / (float)HIGHLIGHT_LOOP_TICKS) * (float)(Math.PI * 2.0))) + 1.0f) * 0.25f); //cos goes from -1 to 1. Adding one gives 0 to 2, scaling by 0.25 and offsetting by 0.5 gives an alpha from 0.5 to 1.0
            redraw = true;
        }

        if (redraw) {
            invalidate();
        }
    }

}
