package com.cydenia.vue.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydenia.vue.R;
import com.cydenia.vue.VueConstants;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vue.util.FormattingUtil;
import com.cydenia.vue.util.MathUtil;
import com.cydenia.vue.util.SearchUtil;
import com.cydenia.vue.util.VueActivityUtil;
import com.cydenia.vuesdk.model.VueVideoSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Horizontal timeline that ends at "now", with a fixed green marker at the centre showing the
 * current time. Time labels run along the top, bars show where recorded video is available and
 * coloured marks show the loaded sound and motion activities. Both arrays are ordered newest first,
 * and dragging to the right moves back in time. All times are seconds since the epoch, as doubles.
 */
public class VideoEventSliderView extends View implements View.OnTouchListener, TouchGrab.OnTouchGrabReleasedAction, EventSliderSlideAction.OnSlideAction {
    private static final String TAG = VideoEventSliderView.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * The width of the view always shows one hour, so the centre sits half an hour from each edge.
     */
    private static final double SECONDS_PER_SCREEN = 60 * 60;
    /**
     * There is one labelled tick every 15 minutes, which is four per screen.
     */
    private static final double TICK_SECONDS = 60 * 15;

    //--------------------------------------------------------------
    //- Interface for Listener Call Backs
    //--------------------------------------------------------------
    public interface VideoEventSliderViewListener {
        /**
         * This is sent once each time a drag newly reaches the end.
         */
        void eventSliderDidGotoEndPosition();

        /**
         * index is a position in the thumb slider's list, not in mActivities.
         */
        void onEventViewActivitySelected(P2PActivity activity, int index);

        void onNeedsToLoadMoreActivities();

        void onSelectTime(double selectedTime);

        /**
         * This is sent for every drag step and every clamp, but not for slides or video updates.
         */
        void onEventSliderScrollTimeChanged(double newScrollTime);

        void onUserGrabbedEventSlider();
    }

    //--------------------------------------------------------------
    //- Variables
    //--------------------------------------------------------------
    VideoEventSliderViewListener mVideoEventSliderViewListener;
    TouchGrab mSliderTouchGrab;
    EventSliderSlideAction mSliderAction;
    P2PActivity[] mActivities;
    VueVideoSegment[] mVideoAvailableSegments;
    String mTimeZone;
    boolean mLoadingActivities;
    boolean mMoveWithVideo;
    /**
     * These are set in onDraw. Before the first draw mCenterX is 0, so time-to-x mapping and hit
     * tests are off until then.
     */
    int mWidth;
    int mHeight;
    int mCenterX;
    /**
     * This is the time under the centre marker.
     */
    double mCurrentScrollTime;
    /**
     * This is the scroll time at the last press, used to tell whether a fling moved the time.
     */
    double mGrabStartScrollTime;
    double mEndTime;//the last time selectable: "now" as of the last update
    Paint mCurrentPositionMarkerPaint;
    Paint mTimelinePaint;
    Paint mTimeTextPaint;
    Paint mVideoSegmentPaint;
    Paint mEventMarkPaint;

    //--------------------------------------------------------------
    //- Constructors
    //--------------------------------------------------------------
    public VideoEventSliderView(Context context) {
        super(context);
        init();
    }

    public VideoEventSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoEventSliderView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init() {
        // The arrays start empty, not null, so every length check below holds before any data is
        // added.
        mActivities = new P2PActivity[0];
        mVideoAvailableSegments = new VueVideoSegment[0];
        // Date.getTime() is in milliseconds; dividing by 1000.0 gives seconds as a double. The
        // view starts at "now".
        mEndTime = (new Date()).getTime() / 1000.0;
        mCurrentScrollTime = mEndTime;

        mCurrentPositionMarkerPaint = new Paint();
        mCurrentPositionMarkerPaint.setColor(ContextCompat.getColor(getContext(), R.color.vue_green));
        // This stroke width also sets the tap slop and the minimum width of an activity mark.
        mCurrentPositionMarkerPaint.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.event_slider_widget_center_marker_width));

        mTimelinePaint = new Paint();
        mTimelinePaint.setColor(ContextCompat.getColor(getContext(), R.color.vue_light_grey));
        mTimelinePaint.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.event_slider_widget_center_marker_width));

        mTimeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.vue_dark_grey));
        mTimeTextPaint.setTextAlign(Paint.Align.CENTER);

        mVideoSegmentPaint = new Paint();
        mVideoSegmentPaint.setColor(ContextCompat.getColor(getContext(), R.color.vue_green_alpha));

        mEventMarkPaint = new Paint();

        setOnTouchListener(this);
    }

    //--------------------------------------------------------------
    //- set Listeners
    //--------------------------------------------------------------
    public void setVideoEventSliderViewListener(VideoEventSliderViewListener videoEventSliderViewListener) {
        mVideoEventSliderViewListener = videoEventSliderViewListener;
    }

    //--------------------------------------------------------------
    //- Life Cycle
    //--------------------------------------------------------------
    public void cleanUp() {
        // Call this when the host goes away: the listener gets no further callbacks, and any
        // running drag or slide stops.
        mVideoEventSliderViewListener = null;
        cancelScrolling();
    }

    //--------------------------------------------------------------
    //- Get Values
    //--------------------------------------------------------------
    public double getCurrentScrollTime() {
        return mCurrentScrollTime;
    }

    public boolean isAtEnd() {
        // The check uses >= because a drag clamps the time to exactly mEndTime. It turns false
        // again once updateEndTimeToNow moves the end forward.
        return mCurrentScrollTime >= mEndTime;
    }

    private double getSecondsPerPixel() {
        // The width is clamped to at least 1 so an unmeasured view does not divide by zero. For
        // example, 1080 px gives 3600 / 1080 ≈ 3.33 s per pixel.
        return SECONDS_PER_SCREEN / Math.max(getWidth(), 1);
    }

    private float getXPositionForTime(double time) {
        // For example, at 1080 px a time 10 minutes before the scroll time lies 600 / 3.33 = 180
        // px left of the centre, at x 360.
        return (float) (mCenterX + ((time - mCurrentScrollTime) / getSecondsPerPixel()));
    }

    /**
     * The earliest selectable time lies half a screen before the oldest loaded activity or video
     * segment, so the user can always scroll far enough back to ask for more.
     */
    private double getStartTime() {
        double oldestTime = mEndTime;
        if (mActivities.length > 0) {
            // The last index holds the oldest entry, because both arrays are ordered newest first.
            oldestTime = Math.min(oldestTime, mActivities[mActivities.length - 1].startTime);
        }
        if (mVideoAvailableSegments.length > 0) {
            oldestTime = Math.min(oldestTime, mVideoAvailableSegments[mVideoAvailableSegments.length - 1].startTime);
        }
        // For example, if the oldest start is 10:00, the earliest selectable time is 09:30.
        return oldestTime - (SECONDS_PER_SCREEN / 2.0);
    }

    /**
     * Returns the index of the activity whose mark lies under the x position, allowing one marker
     * width either side, or -1 if there is none.
     */
    private int getActivityIndexForXPosition(float xPosition) {
        if (mActivities.length == 0) return -1;
        // For example, at 1080 px with a 6 px marker the slop is about 20 s either side of the tap
        // time.
        double slopTime = mCurrentPositionMarkerPaint.getStrokeWidth() * getSecondsPerPixel();
        double time = mCurrentScrollTime + ((xPosition - mCenterX) * getSecondsPerPixel());
        int index = SearchUtil.getClosestActivityIndexStartProceedingTime(mActivities, (long) (time + slopTime));
        // It is a hit when the activity's span, widened by the slop on both sides, covers the tap
        // time.
        if (mActivities[index].startTime <= time + slopTime && mActivities[index].endTime >= time - slopTime) {
            return index;
        }
        return -1;
    }

    /**
     * The listener uses the index on the thumb slider's list, which holds other activities than
     * this view. It is therefore the index of the thumb closest to the time in the thumb slider of
     * the same screen, or -1 when that has no thumbs.
     */
    private int getThumbSliderIndexForTime(long time) {
        // It is found through the root view, so it works only when the thumb slider with that id
        // is in the same window.
        View thumbSliderView = getRootView().findViewById(R.id.thumb_slider_widget);
        if (thumbSliderView instanceof VideoThumbSliderView) {
            return SearchUtil.getClosestActivityThumbToTime(((VideoThumbSliderView) thumbSliderView).mThumbDownloadHelper.activityThumbArray, time);
        }
        return -1;
    }

    //--------------------------------------------------------------
    //- Edit Values
    //--------------------------------------------------------------
    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
        invalidate();
    }

    public void setLoadingActivities(boolean loadingActivities) {
        // While this is true, performOnNeedsLoadMoreCheck asks for nothing. It must be cleared
        // after the load before any further request is made.
        mLoadingActivities = loadingActivities;
    }

    public void updateEndTimeToNow() {
        // The end only moves when this is called; between calls "now" stays where it was.
        mEndTime = (new Date()).getTime() / 1000.0;
        invalidate();
    }

    public void addActivities(ArrayList<P2PActivity> activityList, boolean insertFirst) {
        ArrayList<P2PActivity> activities = new ArrayList<>(Arrays.asList(mActivities));
        // With insertFirst, newer activities are put at the front; otherwise older ones go at the
        // end, which keeps the array newest first. Nothing is sorted or de-duplicated here.
        activities.addAll(insertFirst ? 0 : activities.size(), activityList);
        mActivities = activities.toArray(new P2PActivity[activities.size()]);
        invalidate();
    }

    public void setVideoAvailableSegments(ArrayList<VueVideoSegment> videoSegments, boolean loadNewest) {
        ArrayList<VueVideoSegment> segments = new ArrayList<>(Arrays.asList(mVideoAvailableSegments));
        // The same rule applies as for activities: loadNewest puts segments at the front, and
        // nothing is sorted or de-duplicated.
        segments.addAll(loadNewest ? 0 : segments.size(), videoSegments);
        mVideoAvailableSegments = segments.toArray(new VueVideoSegment[segments.size()]);
        invalidate();
    }

    /**
     * Asks for more activities when the left edge of the view shows a time before the oldest
     * loaded activity, unless a load is under way.
     */
    public void performOnNeedsLoadMoreCheck() {
        if (mVideoEventSliderViewListener != null && !mLoadingActivities) {
            // For example, at 1080 px with scroll time 12:00 the left edge is 11:30. If the oldest
            // loaded activity starts after 11:30, more are asked for. With none loaded, it always
            // asks.
            double leftEdgeTime = mCurrentScrollTime - (getWidth() / 2.0 * getSecondsPerPixel());
            if (mActivities.length == 0 || leftEdgeTime < mActivities[mActivities.length - 1].startTime) {
                mVideoEventSliderViewListener.onNeedsToLoadMoreActivities();
            }
        }
    }

    /**
     * An activity selected in the thumb slider: any drag ends and the view slides to its start,
     * where its video plays from.
     */
    public void onActivitySelected(P2PActivity activity) {
        // The grab is dropped so its release or fling cannot move the time once the slide has
        // started.
        if (mSliderTouchGrab != null) {
            mSliderTouchGrab.cancel();
            mSliderTouchGrab = null;
        }
        slideToPosition(activity.startTime);
    }

    /**
     * Only one slide animation runs at a time; a newer target replaces the running one.
     */
    public void slideToPosition(double slideToPosition) {
        if (mSliderAction != null) mSliderAction.cancel();
        // The target is not clamped to the selectable range.
        mSliderAction = new EventSliderSlideAction(mCurrentScrollTime, slideToPosition, this);
    }

    public void slideToEnd() {
        slideToPosition(mEndTime);
    }

    //--------------------------------------------------------------
    //- Draw
    //--------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size and centre are taken from the canvas on every draw; touch mapping uses the values
        // from the last draw.
        mWidth = canvas.getWidth();
        mHeight = canvas.getHeight();
        mCenterX = mWidth / 2;
        double leftTime = mCurrentScrollTime - (mCenterX * getSecondsPerPixel());
        // The right edge stops at "now", so while at the end the right half of the view stays
        // empty.
        double rightTime = Math.min(mEndTime, mCurrentScrollTime + (mCenterX * getSecondsPerPixel()));

        // Each layer is drawn over the one before it.
        drawTimeline(canvas, leftTime, rightTime);
        drawVideoAvailableSegments(canvas, leftTime, rightTime);
        drawActivities(canvas, leftTime, rightTime);
        // The position marker is drawn last so it sits on top of the marks.
        canvas.drawLine(mCenterX, 0, mCenterX, mHeight, mCurrentPositionMarkerPaint);
    }

    /**
     * A line up to "now", with a tick and an "h:mm aa" label at every quarter hour. The label row
     * takes the top third of the view.
     */
    private void drawTimeline(Canvas canvas, double leftTime, double rightTime) {
        // Heights: labels have their baseline at 30%, ticks run from 35% to the line at 50%, video
        // bars cover 50–65% and activity marks 70–100%.
        float lineY = mHeight * 0.5f;
        mTimeTextPaint.setTextSize(mHeight * 0.25f);
        // The line begins at the earliest selectable time, or at the left edge if that is later,
        // so it visibly ends where scrolling back stops.
        canvas.drawLine(Math.max(0, getXPositionForTime(getStartTime())), lineY, getXPositionForTime(rightTime), lineY, mTimelinePaint);
        // Ticks start at leftTime rounded down to a multiple of 900 s since the epoch. For
        // example, a left edge at 10:07 gives ticks at 10:00, 10:15 and so on up to the right
        // edge.
        for (double tickTime = MathUtil.roundDownToMultiple(leftTime, TICK_SECONDS); tickTime <= rightTime; tickTime += TICK_SECONDS) {
            float x = getXPositionForTime(tickTime);
            canvas.drawLine(x, mHeight * 0.35f, x, lineY, mTimelinePaint);
            // The formatter takes milliseconds.
            canvas.drawText(FormattingUtil.utcTimeAsEventSliderTimeString(Math.round(tickTime * 1000), mTimeZone), x, mHeight * 0.3f, mTimeTextPaint);
        }
    }

    /**
     * Bars just under the line. Drawing starts at the newest segment starting before the right
     * edge and stops after the first one starting before the left edge.
     */
    private void drawVideoAvailableSegments(Canvas canvas, double leftTime, double rightTime) {
        // A negative index is treated as the newest segment.
        int index = SearchUtil.getClosestVideoAvailableSegmentIndexStartProceedingTime(mVideoAvailableSegments, (long) rightTime);
        for (int i = Math.max(index, 0); i < mVideoAvailableSegments.length; i++) {
            VueVideoSegment segment = mVideoAvailableSegments[i];
            canvas.drawRect(getXPositionForTime(segment.startTime), mHeight * 0.5f, getXPositionForTime(segment.endTime), mHeight * 0.65f, mVideoSegmentPaint);
            // The break comes after drawing, so a segment that crosses the left edge is still
            // drawn.
            if (segment.startTime < leftTime) break;
        }
    }

    /**
     * Marks at the bottom, at least one marker width wide, in the colour of the activity's main
     * event type.
     */
    private void drawActivities(Canvas canvas, double leftTime, double rightTime) {
        int index = SearchUtil.getClosestActivityIndexStartProceedingTime(mActivities, (long) rightTime);
        for (int i = Math.max(index, 0); i < mActivities.length; i++) {
            P2PActivity activity = mActivities[i];
            // Event types missing from sEventTypeColors keep the motion colour.
            String eventType = VueActivityUtil.mainEventTypeForActivity(activity).getEventType();
            int eventColorResource = R.color.event_motion;
            if (VueConstants.sEventTypeColors.containsKey(eventType)) {
                eventColorResource = VueConstants.sEventTypeColors.get(eventType);
            }
            mEventMarkPaint.setColor(ContextCompat.getColor(getContext(), eventColorResource));
            float startX = getXPositionForTime(activity.startTime);
            // A short activity is widened to one marker width so it stays visible and can be
            // tapped.
            float endX = Math.max(getXPositionForTime(activity.endTime), startX + mCurrentPositionMarkerPaint.getStrokeWidth());
            canvas.drawRect(startX, mHeight * 0.7f, endX, mHeight, mEventMarkPaint);
            if (activity.startTime < leftTime) break;
        }
    }

    //--------------------------------------------------------------
    //- On Touch
    //--------------------------------------------------------------
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                mMoveWithVideo = false;//user grabbed, cancel moving with video
                doPressAction(motionEvent.getX(), motionEvent.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                doMoveAction(motionEvent.getX(), motionEvent.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                doReleaseAction(motionEvent.getX(), motionEvent.getY());
                break;
        }
        // Events are consumed only while a grab exists. After release the grab stays until its
        // fling finishes or a slide replaces it.
        return mSliderTouchGrab != null;
    }

    /**
     * Applies the grab's accumulated x movement as time, clamped to the selectable range. The
     * listener is told about every change, and about the end position only when newly reached.
     */
    private void doSliderTouchGrabEvent() {
        if (mSliderTouchGrab != null) {
            // wasAtEnd is read before moving so the end is reported only when newly reached. For
            // example, an accumulated 100 px to the right on a 1080 px view moves about 333 s
            // earlier.
            boolean wasAtEnd = isAtEnd();

            // Dragging right moves to earlier times.
            mCurrentScrollTime -= mSliderTouchGrab.getXDifAccumulated() * getSecondsPerPixel();

            // The time is clamped to the range from getStartTime() to mEndTime.
            if (mCurrentScrollTime < getStartTime()) {
                mCurrentScrollTime = getStartTime();
            } else if (mCurrentScrollTime > mEndTime) {
                mCurrentScrollTime = mEndTime;
            }

            if (mVideoEventSliderViewListener != null) {
                mVideoEventSliderViewListener.onEventSliderScrollTimeChanged(mCurrentScrollTime);
                if (!wasAtEnd && isAtEnd()) {
                    mVideoEventSliderViewListener.eventSliderDidGotoEndPosition();
                }
            }
            // Dragging back past the oldest loaded activity asks for more.
            performOnNeedsLoadMoreCheck();
            invalidate();
        }
    }

    /**
     * A new press cancels any running slide and replaces any leftover grab.
     */
    private void doPressAction(float x, float y) {
        if (mVideoEventSliderViewListener != null) {
            mVideoEventSliderViewListener.onUserGrabbedEventSlider();
        }
        // This also drops any previous grab, so at most one grab exists at a time.
        cancelScrolling();
        mGrabStartScrollTime = mCurrentScrollTime;
        mSliderTouchGrab = new TouchGrab(x, y, 0.0f, 0.0f);
        mSliderTouchGrab.setOrientation(TouchGrab.ORIENTATION_HORIZONTAL);
        mSliderTouchGrab.setOnTouchGrabReleasedActionListener(this);
    }

    private void doMoveAction(float x, float y) {
        if (mSliderTouchGrab != null) {
            mSliderTouchGrab.onMove(x, y);
            doSliderTouchGrabEvent();
        }
    }

    /**
     * A tap on an activity mark ends the grab, slides to the activity's start and selects it. With
     * no thumb to go with it, its start time is selected instead.
     */
    private void doReleaseAction(float x, float y) {
        if (mSliderTouchGrab != null) {
            mSliderTouchGrab.onRelease(x, y);
            doSliderTouchGrabEvent();

            // Only a tap selects an activity; a drag that ends on a mark does not.
            int index = mSliderTouchGrab.wasTap() ? getActivityIndexForXPosition(x) : -1;
            if (index >= 0) {
                P2PActivity activity = mActivities[index];
                // The view slides first, then the listener is told.
                onActivitySelected(activity);
                int thumbIndex = getThumbSliderIndexForTime(activity.startTime);
                if (mVideoEventSliderViewListener != null) {
                    if (thumbIndex >= 0) {
                        mVideoEventSliderViewListener.onEventViewActivitySelected(activity, thumbIndex);
                    } else {
                        mVideoEventSliderViewListener.onSelectTime(activity.startTime);
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------
    //- Do Stop Scroll
    //--------------------------------------------------------------
    public void cancelScrolling() {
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
        // This is cleared again by a press or by an external change of the scroll time.
        mMoveWithVideo = true;
    }

    /**
     * The view only follows the video until the user touches it or the time is set externally.
     */
    public void onVideoUpdatedPosition(double videoTime) {
        if (mMoveWithVideo) {
            // The time is not clamped and the listener is not told; the video time is shown as
            // given.
            mCurrentScrollTime = videoTime;
            invalidate();
        }
    }

    /**
     * The thumb slider was moved: any drag here ends and the view follows the new time.
     */
    public void onCurrentScrollTimeChanged(double newScrollTime) {
        if (mSliderTouchGrab != null) {
            mSliderTouchGrab.cancel();
            mSliderTouchGrab = null;
        }
        mCurrentScrollTime = newScrollTime;
        // The view stops following the video until videoStartedPlaying is called again.
        mMoveWithVideo = false;
        performOnNeedsLoadMoreCheck();
        invalidate();
    }

    //--------------------------------------------------------------
    //- On Touch grab Handler
    //--------------------------------------------------------------
    /**
     * When the fling has stopped away from the end, having moved the time, that time is selected.
     */
    @Override
    public void onPostReleasePositionUpdate(boolean finished, boolean notSwipe) {
        // The fling's last movement is applied before checking whether it has finished.
        doSliderTouchGrabEvent();

        if (finished) {
            // The grab is dropped only when finished; until then onTouch keeps consuming events.
            mSliderTouchGrab = null;
            // Nothing is selected after a tap, after a fling that returns to its start time, or
            // after one that ends at "now".
            if (mVideoEventSliderViewListener != null && !isAtEnd() && mCurrentScrollTime != mGrabStartScrollTime) {
                mVideoEventSliderViewListener.onSelectTime(mCurrentScrollTime);
            }
        }
    }

    //--------------------------------------------------------------
    //- On Slide Action Handler
    //--------------------------------------------------------------
    @Override
    public void onPostSlideAction(double newSlideTime, boolean finished) {
        // Slide steps are not clamped and send no scroll change to the listener.
        mCurrentScrollTime = newSlideTime;

        if (finished) {
            // The slide is cleared so a later cancelScrolling has nothing left to cancel.
            mSliderAction = null;
            performOnNeedsLoadMoreCheck();
        }

        invalidate();
    }

}
