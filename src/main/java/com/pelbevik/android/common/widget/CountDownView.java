/*
 * Shows a 45-second countdown as a pie wedge inside a ring, and the wedge shrinks counterclockwise
 * from twelve o'clock. The timer exists only while the view is attached: onAttachedToWindow builds
 * it and replays an earlier start(), and onDetachedFromWindow stops it and drops the timer and the
 * listener. Each 100 ms tick stores the elapsed fraction, redraws, and calls onWarn once per run.
 */
package com.pelbevik.android.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import com.pelbevik.android.common.R;

public class CountDownView extends View
{
	public interface OnCountDownListener
	{
		void onWarn(CountDownView countDown);
		void onFinish(CountDownView countDown);
	}

	private enum State
	{
		NONE(0),
		STARTING(1),
		STARTED(2);

		private int mValue;

		State(int value)
		{
			mValue = value;
		}

		public int getValue()
		{
			return mValue;
		}
	}
	private static final float DURATION = 45000;
	/**
	 * onWarn fires at this fraction of DURATION, which is 32625 ms.
	 */
	private static final float WARNING_LIMIT = 0.725f;

	private float mPercent = 0.0f;
	private int mFillColor;
	private int mWarningColor;
	private int mStrokeWidth;
	private CountDownTimer mTimer;
	private State mState = State.NONE;
	private OnCountDownListener mListener;
	private boolean mWarnFired = false;

	public CountDownView(Context context)
	{
		super(context);
	}

	public CountDownView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(
			attrs,
			R.styleable.CountDownView,
			0, 0
		);

		try
		{
			mFillColor = a.getColor(R.styleable.CountDownView_fillColor, 0xff454545);
			mWarningColor = a.getColor(R.styleable.CountDownView_warningColor, 0xff880000);

			mStrokeWidth = a.getDimensionPixelSize(R.styleable.CountDownView_strokeWidth, dp_to_px(2));
		}
		finally
		{
			a.recycle();
		}
	}

	public void setOnCountDownListener(OnCountDownListener listener)
	{
		mListener = listener;
	}
	
	public void setPercent(float percent)
	{
		mPercent = percent;
		this.invalidate();
	}

	/**
	 * Before attach there is no timer, so the call is only recorded as STARTING. A call while
	 * STARTED does nothing, so a run is never restarted midway.
	 */
	public void start() {

		if(mTimer == null)
		{
			mState = State.STARTING;
		}
		else if(mState != State.STARTED)
		{
			mState = State.STARTED;
			mTimer.start();
		}
	}

	public void stop() {
		
		// Before attach this does nothing, so a pending STARTING request stays.
		if(mTimer != null)
		{
			mPercent = 0.0f;
			mWarnFired = false;
			mState = State.NONE;
			mTimer.cancel();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		mTimer = new CountDownTimer((long) DURATION, 100) {

			public void onTick(long millisUntilFinished) {

				// Compute percentage
				float percent = ((DURATION - millisUntilFinished) / DURATION);

				// Check to see if we have reached the warning limit
				if(percent >= WARNING_LIMIT && !mWarnFired)
				{
					mWarnFired = true;
					if(mListener != null) mListener.onWarn(CountDownView.this);
				}
				
				// Set the percentage and redraw.
				setPercent(percent);
			}

			public void onFinish() {
				stop();
				if(mListener != null) mListener.onFinish(CountDownView.this);
			}
		};

		if(mState == State.STARTING)
		{
			start();
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		stop();
		// The listener must be set again after reattaching, and stop() has reset the state, so the
		// countdown does not resume.
		mTimer = null;
		mListener = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The ring is inset by the stroke width so its centered stroke stays inside the view; the
		// pie is inset twice as far.
		RectF oval = new RectF(mStrokeWidth,
							   mStrokeWidth,
							   canvas.getWidth() - mStrokeWidth,
							   canvas.getHeight() - mStrokeWidth);
		Paint paint = new Paint();
		
		paint.setAntiAlias(true);
		
		if(mStrokeWidth > 0)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(mFillColor);
			paint.setStrokeWidth(mStrokeWidth);
			canvas.drawOval(oval, paint);
		}
		
		oval = new RectF(mStrokeWidth * 2,
			   mStrokeWidth * 2,
			   canvas.getWidth() - (mStrokeWidth * 2),
			   canvas.getHeight() - (mStrokeWidth * 2));
	
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mFillColor);
		// Angles run clockwise from three o'clock, so 270 is twelve o'clock and the negative sweep
		// goes counterclockwise. Percent 0.25 gives a sweep of -270; percent 1 gives 0, which
		// draws no wedge.
		canvas.drawArc(oval, 270, -((360 - (mPercent * 360))), true, paint);
	}

	private int dp_to_px(int dp)
	{
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
