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

import com.cydenia.vue.R;
import com.cydenia.vue.VueConstants;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vue.model.P2PActivity.SingleActivityEvent;
import com.cydenia.vuesdk.VueSDKConstants;
import com.cydenia.vuesdk.VueSDKConstants.VueSDKEventType;

import java.util.ArrayList;

/**
 * This is the custom view that shows the given {@link P2PActivity}'s activities.
 */
public class ActivitySliderView extends View implements View.OnTouchListener {
    private static final String TAG = ActivitySliderView.class.getSimpleName();
    private static final boolean DEBUG = false;

    Rect mCursorRect;
    Bitmap mCursorBitmap;
    Bitmap mActivityMarksBitmap;
    Paint mVerticalBarPaint;
    Paint mEventMarkPaint;

    float mVerticalBarWidth;
    float mEventMarkerHeight;

    int mCenterX;
    int mWidth;
    int mHeight;

    /**
     * The first "y" value in view's screen space that the
     * {@link P2PActivity}'s activities can be displayed.
     */
    float mActivityStartYOffset;

    /**
     * The last "y" value in view's screen space that the
     * {@link P2PActivity}'s activities can be displayed.
     */
    float mActivityEndYOffset;

    /**
     * The height (in pixels) that the activities can be displayed in view's
     * screen space.
     */
    float mActivityFieldHeight;

    /**
     * The current "y" position of the vertical {@link ActivitySliderView}
     * cursor.
     */
    float mCursorPosition;

    /**
     * The array of {@link P2PActivity}'s, newest first, that are to be
     * processed and displayed in the {@link ActivitySliderView}.
     */
    P2PActivity[] mActivities;

    /**
     * The time value (as from a {@link P2PActivity}'s end time) that is
     * associated with the top position of the {@link ActivitySliderView}.
     */
    long mFromTime;

    /**
     * The timespan between {@link #mFromTime} and 60 time units before the
     * oldest {@link P2PActivity}'s start time.
     */
    long mTimeSpan;

    /**
     * The time represented by the cursor's last position. Events lying between
     * this time and the cursor's new time are the ones the cursor passed.
     */
    long mLastCursorPositionTime;

    /**
     * A boolean array, which size equals
     * {@link com.cydenia.vuesdk.VueSDKConstants.VueSDKEventType#values()}'s
     * length - 1 (the -1 removes the 'Invalid'), and for each index a boolean
     * representing if the particular {@link SingleActivityEvent#type} value has
     * been drawn yet in a given {@link P2PActivity} has been drawn to the
     * {@link #mActivityMarksBitmap}.
     */
    boolean[] mDrawnEventTypeForActivity;

    /**
     * The {@link OnActivityCursorMovedListener} associated to this
     * {@link ActivitySliderView}.
     */
    OnActivityCursorMovedListener mOnActivityCursorMovedListener;

    /**
     * The {@link TouchGrab} object that is manipulated and processed when the
     * user touches the {@link ActivitySliderView}'s cursor object.
     */
    TouchGrab mCursorTouchGrab;

    /**
     * Lock object associated with the {@link #mActivities} array.
     */
    final Object mActivitiesLock = new Object();

    /**
     * Interface used to listen to the event in which when the
     * {@link ActivitySliderView}'s cursor has passed a {@link P2PActivity}'s
     * {@link SingleActivityEvent}.
     */
    public interface OnActivityCursorMovedListener {
        void onActivityPassedEvent(SingleActivityEvent event);
    }

    public ActivitySliderView(Context context) {
        super(context);
        init();
    }

    public ActivitySliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActivitySliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initialization method called when one of the view's constructors get
     * hit.
     */
    void init() {
        mCursorBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.activity_slider_cursor);

        mVerticalBarPaint = new Paint();
        mVerticalBarPaint.setColor(ContextCompat.getColor(getContext(), R.color.activity_slider_color));
        mVerticalBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mVerticalBarWidth = mCursorBitmap.getWidth() * 0.8f;
        mVerticalBarPaint.setStrokeWidth(mVerticalBarWidth);

        mEventMarkPaint = new Paint();
        mEventMarkPaint.setStrokeCap(Paint.Cap.SQUARE);
        mEventMarkerHeight = getResources().getDimensionPixelSize(R.dimen.activity_slider_marker_height);
        mEventMarkPaint.setStrokeWidth(mEventMarkerHeight);

        mCursorRect = new Rect();

        // Ignore Invalid
        mDrawnEventTypeForActivity = new boolean[VueSDKConstants.VueSDKEventType.values().length - 1];

        setOnTouchListener(this);
    }

    /**
     * Sets the {@link OnActivityCursorMovedListener} associated to this
     * {@link ActivitySliderView}.
     */
    public void setOnActivityCursorMovedListener(OnActivityCursorMovedListener onActivityCursorMovedListener) {
        mOnActivityCursorMovedListener = onActivityCursorMovedListener;
    }

    /**
     * Draws a {@link SingleActivityEvent} mark at the Y position that
     * represents the given event time.
     */
    protected void drawAnEventToBitmapCanvas(Canvas canvas, long eventTime, int eventColor) {
        float yPosition = getYPositionFromTime(eventTime);

        mEventMarkPaint.setColor(eventColor);
        canvas.drawLine(0, yPosition, mVerticalBarWidth, yPosition, mEventMarkPaint);
    }

    /**
     * Rebuilds the cached marks bitmap from the current activities. It does nothing until a draw
     * pass has set a field height of at least one pixel, because a zero-height bitmap cannot be
     * created.
     */
    private void processActivitiesIntoBitmap() {
        if (mActivityFieldHeight < 1) {
            return;
        }

        // The old bitmap is recycled first, so an empty activity list leaves no stale marks
        // behind.
        if (mActivityMarksBitmap != null) {
            mActivityMarksBitmap.recycle();
            mActivityMarksBitmap = null;
        }

        if (mActivities == null || mActivities.length <= 0) {
            return;
        }

        mActivityMarksBitmap = Bitmap.createBitmap(Math.round(mVerticalBarWidth), Math.round(mActivityFieldHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mActivityMarksBitmap);
        for(P2PActivity eachActivity : mActivities) {
            // Reset for every activity, so each event type is marked at most once per activity, at
            // its first listed event of that type.
            for (int i = 0; i < mDrawnEventTypeForActivity.length; i++) {
                mDrawnEventTypeForActivity[i] = false;
            }
            for (SingleActivityEvent eachEvent : eachActivity.events) {
                int eventIndex = VueSDKEventType.valueFromTypeString(eachEvent.type).getIntValue();
                if (eventIndex != VueSDKEventType.Invalid.getIntValue() && !mDrawnEventTypeForActivity[eventIndex]) {
                    mDrawnEventTypeForActivity[eventIndex] = true;
                    long eventTime = eachEvent.time;
                    String eventType = eachEvent.type;

                    int eventColorResource = R.color.event_motion;
                    if (VueConstants.sEventTypeColors.containsKey(eventType)) {
                        eventColorResource = VueConstants.sEventTypeColors.get(eventType);
                    }
                    drawAnEventToBitmapCanvas(canvas, eventTime, ContextCompat.getColor(getContext(), eventColorResource));
                }
            }
        }
    }

    /**
     * Sets the activities to be displayed in the view.
     */
    public void setActivities(ArrayList<P2PActivity> activities) {
        if (activities != null && activities.size() > 0) {
            mActivities = new P2PActivity[activities.size()];
            int counter = 0;
            for (P2PActivity eachActivity : activities) {
                mActivities[counter] = eachActivity;
                counter++;
            }

            mFromTime = mActivities[0].endTime;
            // The span runs from the newest end time to 60 units before the oldest start. For
            // example, an end of 1000 and a start of 400 give 1000 - 340 = 660, which leaves a
            // margin below the oldest activity.
            mTimeSpan = mFromTime - (mActivities[mActivities.length - 1].startTime - 60);

            // The first time, the cursor keeps its position and the time it represents is
            // recorded. After that, the cursor follows its remembered time into the new time
            // range.
            if (mLastCursorPositionTime == 0) {
                mLastCursorPositionTime = getTimeFromYPosition(mCursorPosition);
            } else {
                moveCursorToTime(mLastCursorPositionTime);
            }

            processActivitiesIntoBitmap();
        } else {
            mActivities = null;
        }

        invalidate();
    }

    /**
     * Given the "time" variable, return the Y position if the cursor was on top of the
     * activity segment representing that time.
     */
    public float getYPositionFromTime(long time) {
        long timeDif = mFromTime - time;
        // The result is 0 at mFromTime and 1 at the oldest edge of the span; times outside the
        // span fall outside 0..1. A zero span makes this division infinite or NaN.
        float timePercent = (float) (((double) timeDif) / mTimeSpan);
        float yPosition = mActivityFieldHeight * timePercent;

        return yPosition;
    }

    /**
     * Given the local coordinates (through touch coordinates) of the ActivitySliderView, return
     * what time value the vertical position represents.
     */
    public long getTimeFromYPosition(float yPosition) {
        float yPercent = yPosition / mActivityFieldHeight;
        // This is the inverse of getYPositionFromTime. For example, with a span of 660, a y at
        // half the field height maps to mFromTime - 330.
        long timeDif = (long) (mTimeSpan * yPercent);

        return (mFromTime - timeDif);
    }

    /**
     * Moves the cursor to the position representing the given time, kept within the activity field.
     */
    public void moveCursorToTime(long destTime) {
        mCursorPosition = getYPositionFromTime(destTime);

        // The position is clamped to the field, but the remembered time is not, so it stays the
        // exact requested time.
        if (mCursorPosition < 0) {
            mCursorPosition = 0;
        } else if (mCursorPosition > mActivityFieldHeight) {
            mCursorPosition = mActivityFieldHeight;
        }
        mLastCursorPositionTime = destTime;

        invalidate();
    }

    /**
     * Returns the activity event lying between the two given times that is closest to "toTime",
     * or null if there is none.
     */
    public SingleActivityEvent getEventBetweenAndClosestToTime(long fromTime, long toTime) {
        long startTime = Math.min(fromTime, toTime);
        long endTime = Math.max(fromTime, toTime);
        long closestTimeDif = 0;

        SingleActivityEvent closestEvent = null;

        if (mActivities != null && mActivities.length > 0) {
            for(P2PActivity eachActivity : mActivities) {
                for (SingleActivityEvent eachEvent : eachActivity.events) {
                    if (eachEvent.time >= startTime && eachEvent.time <= endTime) {
                        long timeDif = Math.abs(eachEvent.time - toTime);
                        // On equal distance the first event found is kept, which is the one in the
                        // newest activity.
                        if (closestEvent == null || timeDif < closestTimeDif) {
                            closestEvent = eachEvent;
                            closestTimeDif = timeDif;
                        }
                    }
                }
            }
        }

        return closestEvent;
    }

    private void prepareDrawValues(Canvas canvas) {
        mWidth = canvas.getWidth();
        mHeight = canvas.getHeight();
        mCenterX = mWidth / 2;
        mActivityStartYOffset = mCursorBitmap.getHeight() / 2f;
        mActivityEndYOffset = mHeight - mActivityStartYOffset;
        // The field is the view height minus one cursor height, so the cursor's top edge travels
        // from 0 to this value, with half a cursor of margin at each end of the bar.
        mActivityFieldHeight = mHeight - mCursorBitmap.getHeight();

        mCursorRect.left = 0;
        mCursorRect.right = mWidth;
        mCursorRect.top = (int) mCursorPosition;
        mCursorRect.bottom = (int) mCursorPosition + mCursorBitmap.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        prepareDrawValues(canvas);

        drawVerticalBar(canvas);
        drawActivities(canvas);
        drawCursor(canvas);
    }

    /**
     * Draws the vertical bar represented by the vertical line in the activity view.
     */
    protected void drawVerticalBar(Canvas canvas) {
        float centerX = mWidth / 2f;
        canvas.drawLine(centerX, mActivityStartYOffset, centerX, mActivityEndYOffset, mVerticalBarPaint);
    }

    /**
     * Draws the cursor bitmap at its current position.
     */
    protected void drawCursor(Canvas canvas) {
        canvas.drawBitmap(mCursorBitmap, mCenterX - (mCursorBitmap.getWidth() / 2), mCursorPosition, null);
    }

    /**
     * Draws the activity event marks as small rectangle indications on the view's canvas.
     *
     * Note: The activities in mActivities use time values, so to display them the time values
     * are converted into positions on the view.
     */
    protected void drawActivities(Canvas canvas) {
        if (mActivities != null && mActivities.length > 0) {
            // Rebuilt also when the field height has changed since the marks were drawn.
            if (mActivityMarksBitmap == null || mActivityMarksBitmap.getHeight() != Math.round(mActivityFieldHeight)) {
                processActivitiesIntoBitmap();
            }

            // The bitmap is offset by half a cursor height, so a mark at field y lines up with the
            // cursor's centre when the cursor's top sits at that same y.
            canvas.drawBitmap(mActivityMarksBitmap, mCenterX - (mVerticalBarWidth / 2), mActivityStartYOffset, null);
        }
    }

    private boolean isInCursorBounds(float x, float y) {
        return (x >= mCursorRect.left && x <= mCursorRect.right && y >= mCursorRect.top && y <= mCursorRect.bottom);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mActivities != null && mActivities.length != 0) {

            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    doPressAction(motionEvent.getX(), motionEvent.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    doMoveAction(motionEvent.getX(), motionEvent.getY());
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    doReleaseAction(motionEvent.getX(), motionEvent.getY());
                    break;
            }

            // Touches are consumed only while the cursor is grabbed; a press outside the cursor
            // leaves the grab null and the gesture is not claimed.
            return mCursorTouchGrab != null;

        } else {
            return false;
        }
    }

    private void doCursorTouchGrabEvent() {
        if (mCursorTouchGrab != null) {
            // The grab holds the position within 0 and the field height, which are set when it is
            // created.
            mCursorPosition = mCursorTouchGrab.getCurObjectY();
            checkShouldMoveToEvent();
            invalidate();
        }
    }

    private void doPressAction(float x, float y) {
        if (isInCursorBounds(x, y)) {
            if (mCursorTouchGrab != null) {
                mCursorTouchGrab.cancel();
                mCursorTouchGrab = null;
            }

            // Any earlier grab is cancelled first, so a second pointer restarts the drag from the
            // current position.
            mCursorTouchGrab = new TouchGrab(x, y, 0, mCursorPosition);
            mCursorTouchGrab.minValue = 0f;
            mCursorTouchGrab.maxValue = mActivityFieldHeight;
        } else {
            mCursorTouchGrab = null;
        }
    }

    private void doMoveAction(float x, float y) {
        if (mCursorTouchGrab != null) {
            mCursorTouchGrab.onMove(x, y);
            doCursorTouchGrabEvent();
        }
    }

    private void doReleaseAction(float x, float y) {
        if (mCursorTouchGrab != null) {
            mCursorTouchGrab.onRelease(x, y);
            doCursorTouchGrabEvent();
            mCursorTouchGrab = null;
        }
    }

    /**
     * Function that checks and executes the {@link OnActivityCursorMovedListener}
     * when the {@link ActivitySliderView}'s cursor passes a event within a
     * {@link P2PActivity}.
     */
    private void checkShouldMoveToEvent() {
        long currentCursorTime = getTimeFromYPosition(mCursorPosition);
        // Only events crossed since the last move are reported, the one nearest the new cursor
        // time. Updating the last time afterwards stops the same event being reported again.
        SingleActivityEvent closestEvent = getEventBetweenAndClosestToTime(mLastCursorPositionTime, currentCursorTime);
        mLastCursorPositionTime = currentCursorTime;

        if (closestEvent != null && mOnActivityCursorMovedListener != null) {
            mOnActivityCursorMovedListener.onActivityPassedEvent(closestEvent);
        }
    }
}
