/*
 * Draws a white chevron made of two line segments whose shape follows a fraction set with
 * setArrowPulledOutPercentage. At 0 the middle point sits at the bottom and the arrow points down.
 * At 0.5 both ends and the middle meet at the vertical center, giving a flat line, and at 1 the
 * arrow points up. Each draw takes its bounds from the canvas size, inset by the stroke width.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.cydenia.vue.R;

/**
 * Inversing arrow that flips up or down from an animatable percentage
 */
public class InversingArrowView extends View {
    private static final String TAG = InversingArrowView.class.getSimpleName();

    float mArrowPulledOutPercentage;
    Paint mArrowPaint;
    Path mArrowPath;
    Rect mArrowRect;
    int mWidth;
    int mHeight;
    int mCenterX;
    int mCenterY;
    int mInsetValue;
    float mPulldownArrowStrokeWidth;

    public InversingArrowView(Context context) {
        super(context);
        init();
    }

    public InversingArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InversingArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        mPulldownArrowStrokeWidth = getContext().getResources().getDimensionPixelSize(R.dimen.pulldown_arrow_stroke_width);
        // The inset equals the stroke width, rounded, so the square-capped stroke stays inside the
        // view.
        mInsetValue = Math.round(mPulldownArrowStrokeWidth);
        mArrowPaint = new Paint();
        mArrowPaint.setStrokeJoin(Paint.Join.BEVEL);
        mArrowPaint.setStrokeCap(Paint.Cap.SQUARE);
        mArrowPaint.setAntiAlias(true);
        mArrowPaint.setColor(ContextCompat.getColor(getContext(), R.color.vue_white));
        mArrowPaint.setStrokeWidth(mPulldownArrowStrokeWidth);
        mArrowPath = new Path();
        mArrowRect = new Rect();
        mArrowPulledOutPercentage = 0;
    }

    public void setArrowPulledOutPercentage(float arrowPulledOutPercentage) {
        mArrowPulledOutPercentage = arrowPulledOutPercentage;
        invalidate();
    }

    private void prepareDrawValues(Canvas canvas) {
        mWidth = canvas.getWidth();
        mHeight = canvas.getHeight();
        mCenterX = mWidth / 2;
        mCenterY = mHeight / 2;

        // Only draw until we reach the inset of the stroke
        mArrowRect.left = mInsetValue;
        mArrowRect.right = mWidth - mInsetValue;
        mArrowRect.top = mInsetValue;
        mArrowRect.bottom = mHeight - mInsetValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        prepareDrawValues(canvas);

        drawArrow(canvas);
    }

    private void drawArrow(Canvas canvas) {

        // Vertical offset grows with the pulled out percentage
        float offset = (mArrowRect.bottom - mArrowRect.top)
                * mArrowPulledOutPercentage;
        float outerYPos = mArrowRect.top + offset;
        float innerYPos = mArrowRect.bottom - offset;

        // drawLines takes four values per segment, so the middle point is listed twice to make two
        // segments, left to middle and middle to right.
        float pts[] = new float[]{
                mArrowRect.left, outerYPos,
                mCenterX, innerYPos,
                mCenterX, innerYPos,
                mArrowRect.right, outerYPos
        };

        canvas.drawLines(pts, mArrowPaint);
    }
}
