/*
 * Tracks one drag gesture and, on release, animates a fling. onMove feeds each touch point and
 * updates the current position, the accumulated deltas, a smoothed per-event velocity and whether
 * the gesture still counts as a tap. onRelease settles the velocity and starts a ReleasedAction.
 * That action steps the position every 10 ms on the main looper and reports each step to the
 * listener until the velocity decays. Callers read getCurObjectX/Y for the dragged object's
 * position and can drain the accumulated deltas between frames.
 */
package com.cydenia.vue.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

public class TouchGrab
{
	private static final String TAG = TouchGrab.class.getSimpleName();
	private static final boolean DEBUG = false;

	public static final int ORIENTATION_VERTICAL = 1;
	public static final int ORIENTATION_HORIZONTAL = 0;
	public static final int ORIENTATION_BOTH = 2;

	public interface OnTouchGrabReleasedAction
	{
		public void onPostReleasePositionUpdate(boolean isFinal, boolean isClick);
	}

	float startX;
	float startY;
	float curX;
	float curY;
	float lastX;
	float lastY;
	float objectStartX;
	float objectStartY;
	/**
	 * Movement since the last getXDifAccumulated/getYDifAccumulated call; every position update
	 * adds to it, fling steps included.
	 */
	float xDifAccumulated;
	float yDifAccumulated;
	Float minValue;
	Float maxValue;
	long lastTime;
	float xVelocity;
	float yVelocity;
	int orientation;
	boolean isTap;

	public TouchGrab(float grabStartX, float grabStartY, float objectStartX, float objectStartY)
	{
		this.startX = grabStartX;
		this.startY = grabStartY;
		this.curX = grabStartX;
		this.curY = grabStartY;
		this.lastX = grabStartX;
		this.lastY = grabStartY;
		this.objectStartX = objectStartX;
		this.objectStartY = objectStartY;
		this.xDifAccumulated = 0;
		this.yDifAccumulated = 0;
		this.lastTime = new Date().getTime();
		this.xVelocity = 0;
		this.yVelocity = 0;
		this.orientation = ORIENTATION_BOTH;
		this.isTap = true;
	}

	private OnTouchGrabReleasedAction mTouchGrabReleasedActionListener;

	public void setOrientation(int newOrientation)
	{
		this.orientation = newOrientation;
	}

	public void setOnTouchGrabReleasedActionListener(OnTouchGrabReleasedAction touchGrabReleasedAction)
	{
		mTouchGrabReleasedActionListener = touchGrabReleasedAction;
	}

	public void onMove(float touchX, float touchY)
	{
		lastX = curX;
		lastY = curY;
		curX = touchX;
		curY = touchY;
		xDifAccumulated += curX - lastX;
		yDifAccumulated += curY - lastY;

		// Only horizontal travel from the start point is checked; once it exceeds 50 units the
		// gesture stays a non-tap even if the finger returns.
		if(Math.abs(curX - startX) > 50)
		{
			isTap = false;
		}
		updateVelocity(lastX, curX, lastY, curY);

	} // end of: onMove

	private void calculateReleaseVelocity(float touchX, float touchY)
	{
		lastX = curX;
		lastY = curY;
		curX = touchX;
		curY = touchY;
		xDifAccumulated += curX - lastX;
		yDifAccumulated += curY - lastY;

		if (mReleasedAction != null)
		{
			// we've already released
			mReleasedAction.cancel();
			mReleasedAction = null;
		}

		// Velocity on the locked axis, or under 20 units per event, is dropped, so a slow release
		// does not fling.
		if (orientation == ORIENTATION_VERTICAL || Math.abs(xVelocity) < 20f)
		{
			xVelocity = 0.0f;
		}
		if (orientation == ORIENTATION_HORIZONTAL || Math.abs(yVelocity) < 20f)
		{
			yVelocity = 0.0f;
		}
	}

	public void onRelease(float touchX, float touchY)
	{
		calculateReleaseVelocity(touchX, touchY);

		// The fling starts from the release point with the settled velocities; with both zero it
		// becomes a click that finishes on its first step.
		mReleasedAction = new ReleasedAction(new Date().getTime(), touchX, touchY, xVelocity, yVelocity);
		mReleasedAction.startLooping();

	} // end of: onRelease

	protected void postReleasePositionUpdate(float newX, float newY, boolean isFinal, boolean isClick)
	{
		lastX = curX;
		lastY = curY;
		curX = newX;
		curY = newY;
		xDifAccumulated += curX - lastX;
		yDifAccumulated += curY - lastY;

		if (isFinal)
		{
			mReleasedAction = null;
		}

		if (mTouchGrabReleasedActionListener != null)
		{
			mTouchGrabReleasedActionListener.onPostReleasePositionUpdate(isFinal, isClick);
		}

	} // end of: postReleasePositionUpdate

	private ReleasedAction mReleasedAction;

	class ReleasedAction
	{
		private final float VELOCITY_MULTIPLIER_PER_LOOP = 0.95f;
		private final int LOOP_TIME = 10;

		private boolean mCanceled, mNotSwipe, mFinished;
		private long mReleasedTime;
		private float mXPosition, mYPosition, mXVelocity, mYVelocity;
		private Handler mHandler;

		public ReleasedAction(long releasedTime, float xPosition, float yPosition, float xVelo, float yVelo)
		{
			mReleasedTime = releasedTime;
			mXPosition = xPosition;
			mYPosition = yPosition;
			mXVelocity = xVelo;
			mYVelocity = yVelo;

			// Both velocities zero at release marks the gesture as a click, reported as isClick
			// with every update.
			mNotSwipe = mXVelocity == 0.0f && mYVelocity == 0.0f;
			mFinished = false;
			mCanceled = false;

			mHandler = new Handler(Looper.getMainLooper());
		}

		public void startLooping()
		{
			postLoop(mLoopRunnable);
		}

		public void cancel()
		{
			mCanceled = true;
		}

		private void postLoop(Runnable loopRunnable)
		{
			mHandler.postDelayed(loopRunnable, LOOP_TIME);
		}

		Runnable mLoopRunnable = new Runnable()
		{

			@Override
			public void run()
			{
				if(!mCanceled)
				{
					loopAction();
					// After a finishing step this still posts once more; that run sees mCanceled
					// and stops the loop.
					postLoop(this);
				} // end of: not canceled

			} // end of: run()

		};

		private void loopAction()
		{
			mXPosition += mXVelocity;
			mYPosition += mYVelocity;

			mXVelocity *= VELOCITY_MULTIPLIER_PER_LOOP;
			mYVelocity *= VELOCITY_MULTIPLIER_PER_LOOP;

			// Finishes once both velocities fall into [-0.5, 0.5). Starting at 20, velocity drops
			// below 0.5 after 72 steps (20 x 0.95^72 is about 0.498), having moved about 390 units
			// over at least 0.72 s.
			if (mXVelocity < 0.5f && mXVelocity >= - 0.5f&&  mYVelocity < 0.5f && mYVelocity >= - 0.5f )
			{
				mFinished = true;
				this.cancel();
			}

			postReleasePositionUpdate(mXPosition, mYPosition, mFinished, mNotSwipe);

		} // end of: loopAction

	}

	private void updateVelocity(float lastX, float curX, float lastY, float curY)
	{
		float newXDist = curX - lastX;
		float newYDist = curY - lastY;
		// A change of direction, or a zero delta, resets that axis's velocity so it doesn't carry
		// over; signum of 0 is 0, so an event with no movement on an axis zeroes it.
		if (Math.signum(newXDist) != Math.signum(xVelocity))
		{
			xVelocity = 0.0f;
		}
		if (Math.signum(newYDist) != Math.signum(yVelocity))
		{
			yVelocity = 0.0f;
		}

		this.lastTime = new Date().getTime();

		// Exponential smoothing: the previous velocity is halved and the latest delta added. With
		// velocity 10 and a delta of 6 the new velocity is 5 + 6 = 11.
		xVelocity *= 0.5f;
		yVelocity *= 0.5f;

		xVelocity += newXDist;
		yVelocity += newYDist;
	}

	public float getCurObjectX()
	{
		// The object follows the finger's offset from the grab start: object start 100, grab start
		// 40 and finger at 70 give 130, then the optional bounds clamp it.
		float xDif = curX - startX;
		float curObjectX = objectStartX + xDif;
		if (maxValue != null && curObjectX > maxValue)
		{
			curObjectX = maxValue;
		}
		if (minValue != null && curObjectX < minValue)
		{
			curObjectX = minValue;
		}
		return curObjectX;
	}

	public float getCurObjectY()
	{
		float yDif = curY - startY;
		float curObjectY = objectStartY + yDif;
		if (maxValue != null && curObjectY > maxValue)
		{
			curObjectY = maxValue;
		}
		if (minValue != null && curObjectY < minValue)
		{
			curObjectY = minValue;
		}
		return curObjectY;
	}

	public float getXDifAccumulated()
	{
		// Read-and-reset, so each call returns only the movement since the previous call.
		float result = xDifAccumulated;
		xDifAccumulated = 0;
		return result;
	}

	public float getYDifAccumulated()
	{
		float result = yDifAccumulated;
		yDifAccumulated = 0;
		return result;
	}

	public boolean wasTap()
	{
		return isTap;
	}

	public void cancel()
	{
		if (this.mReleasedAction != null)
		{
			this.mReleasedAction.cancel();
		}
	}
}
