/*
 * Draws a round indicator whose fill color comes from the current State, with an outline ring
 * taken from the strokeColor and strokeWidth attributes. setState stores the state and
 * invalidates, so the next draw uses its color.
 */
package com.pelbevik.android.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelbevik.android.common.R;

public class LedView extends View
{
	/**
	 * Each constant carries an opaque ARGB fill color; the short value is exposed only through
	 * getValue.
	 */
	public enum State
	{
		NONE((short)0, 0xffcccccc),
		CONNECTED((short)1, 0xff5da251),
		DISCONNECTED((short)2, 0xffa22f2f),
		COMMUNICATING((short)3, 0xff3297ff);

		private short mValue;
		private int mFillColor;

		State(short value, int color)
		{
			mValue = value;
			mFillColor = color;
		}

		public short getValue()
		{
			return mValue;
		}

		public int getFillColor()
		{
			return mFillColor;
		}
	}

	private int mStrokeColor;
	private int mStrokeWidth;
	private State mState = State.NONE;

	public LedView(Context context)
	{
		super(context);
	}

	public LedView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(
			attrs,
			R.styleable.LedView,
			0, 0
		);

		try
		{
			mStrokeColor = a.getColor(R.styleable.LedView_strokeColor, 0xff454545);
			mStrokeWidth = a.getDimensionPixelSize(R.styleable.LedView_strokeWidth, dp_to_px(2));
		}
		finally
		{
			a.recycle();
		}
	}
	
	public void setState(State state)
	{
		mState = state;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Inset by the stroke width so the stroke, which is centered on the edge, stays inside the
		// view.
		RectF oval = new RectF(mStrokeWidth,
							   mStrokeWidth,
							   canvas.getWidth() - mStrokeWidth,
							   canvas.getHeight() - mStrokeWidth);
		int color = mState.getFillColor();
		Paint paint = new Paint();
		
		paint.setAntiAlias(true);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(mStrokeColor);
		paint.setStrokeWidth(mStrokeWidth);
		canvas.drawOval(oval, paint);

		// The fill is drawn after the stroke on the same oval, so it covers the stroke's inner
		// half.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawOval(oval, paint);
	}
	
	private int dp_to_px(int dp)
	{
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel.
		return (int) (dp * scale + 0.5f);
	}
}
