/*
 * Draws a button's text and at most one compound drawable as a single block, placed inside the
 * padding by the view's gravity, with the text beside, above or below the icon. The constructors
 * read the side paddings and the two alignment attributes, and onMeasure caches the view's paint.
 * On every frame onDraw uses all of these: it picks the drawable, wraps the text in a
 * StaticLayout, sizes the block, sets the drawable's bounds, and draws the layout through a
 * translated canvas. onDraw reads the paint that onMeasure caches, so a measure pass must run
 * before it.
 */
package com.pelbevik.android.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.pelbevik.android.common.R;

public class AlignedButton extends Button {

	/**
	 * Values of the drawableAlignment attribute. onDraw acts only on BOTTOM and MIDDLE; any other
	 * value leaves the text top-aligned with a side icon.
	 */
	public static class DrawableAlignment
	{
		public static int BASELINE  	= 1;
		public static int MIDDLE 		= 2;
		public static int SUB 			= 3;
		public static int SUPER 		= 4;
		public static int TEXT_TOP 		= 5;
		public static int TEXT_BOTTOM 	= 6;
		public static int TOP 			= 7;
		public static int BOTTOM 		= 8;
	}
	
	public static class TextAlignment
	{
		public static int LEFT 		= 1;
		public static int CENTER 	= 2;
		public static int RIGHT 	= 3;
	}

	/**
	 * These values double as indexes into getCompoundDrawables(), which returns left, top, right,
	 * bottom, so each value minus one picks its slot; NONE means no drawable was found.
	 */
	public static class DrawablePlacement
	{
		public static int NONE 		= 0;
		public static int LEFT 		= 1;
		public static int TOP 		= 2;
		public static int RIGHT 	= 3;
		public static int BOTTOM 	= 4;
	}

	/**
	 * Recomputed at the start of every onDraw, so a value set elsewhere does not survive a draw.
	 */
	private int mDrawablePlacement = DrawablePlacement.NONE;
	private int mDrawableAlignment;
	private int mTextAlignment;
	private TextPaint mTextPaint;
	/**
	 * Paddings cached from the layout attributes. onDraw uses these rather than the view's current
	 * padding, and a side with no attribute counts as 0.
	 */
	private int mPaddingLeft;
	private int mPaddingRight;
	private int mPaddingTop;
	private int mPaddingBottom;

	public AlignedButton(Context context) {
		super(context);
	}

	public AlignedButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The one-argument constructor skips this and the attribute reads, so its paddings and
		// alignments stay 0.
		getPaddingAttributes(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.AlignedButton,
				0, 0
				);

		try {
			mDrawableAlignment = a.getInt(R.styleable.AlignedButton_drawableAlignment, DrawableAlignment.MIDDLE);
			mTextAlignment = a.getInt(R.styleable.AlignedButton_textAlignment, TextAlignment.LEFT);
		} finally {
			a.recycle();
		}
	}

	public AlignedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		getPaddingAttributes(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				com.pelbevik.android.common.R.styleable.AlignedButton,
				0, defStyle
				);

		try {
			mDrawableAlignment = a.getInt(R.styleable.AlignedButton_drawableAlignment, DrawableAlignment.MIDDLE);
			mTextAlignment = a.getInt(R.styleable.AlignedButton_textAlignment, TextAlignment.LEFT);
		} finally {
			a.recycle();
		}
	}
	
	/**
	 * Each side is read only if the attributes set it; otherwise it is 0.
	 */
	private void getPaddingAttributes(Context context, AttributeSet attrs)
	{
		TypedArray arr = context.obtainStyledAttributes(attrs, new int[]{
				android.R.attr.paddingLeft,
				android.R.attr.paddingTop,
				android.R.attr.paddingRight,
				android.R.attr.paddingBottom,
				android.R.attr.padding
		});

		mPaddingLeft = arr.hasValue(0)? arr.getDimensionPixelOffset(0, 0) : 0;
		mPaddingTop = arr.hasValue(1)? arr.getDimensionPixelOffset(1, 0) : 0;
		mPaddingRight = arr.hasValue(2)? arr.getDimensionPixelOffset(2, 0) : 0;
		mPaddingBottom = arr.hasValue(3)? arr.getDimensionPixelOffset(3, 0) : 0;
		arr.recycle();
	}

	public int getDrawableAlignment()
	{
		return mDrawableAlignment;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Cached so that onDraw can set the current text color on it and pass it to StaticLayout.
		mTextPaint = this.getPaint();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int textBoxWidth = 0;
		int textBoxHeight = 0;
		Drawable d = null;
		Drawable[] drawables = this.getCompoundDrawables();
		
		// The first drawable found in left, top, right, bottom order wins; any others are not
		// drawn. With none, the placement is NONE.
		mDrawablePlacement = DrawablePlacement.NONE;
		if(d == null && drawables[DrawablePlacement.LEFT - 1] != null)
		{
			d = drawables[DrawablePlacement.LEFT - 1];
			mDrawablePlacement = DrawablePlacement.LEFT;
		}
		
		if(d == null && drawables[DrawablePlacement.TOP - 1] != null)
		{
			d = drawables[DrawablePlacement.TOP - 1];
			mDrawablePlacement = DrawablePlacement.TOP;
		}
		
		if(d == null && drawables[DrawablePlacement.RIGHT - 1] != null)
		{
			d = drawables[DrawablePlacement.RIGHT - 1];
			mDrawablePlacement = DrawablePlacement.RIGHT;
		}
		
		if(d == null && drawables[DrawablePlacement.BOTTOM - 1] != null)
		{
			d = drawables[DrawablePlacement.BOTTOM - 1];
			mDrawablePlacement = DrawablePlacement.BOTTOM;
		}
		
		// The space left inside the cached paddings, used both as the wrap width and for the
		// gravity offsets.
		int canvasWidth = this.getWidth() - mPaddingLeft - mPaddingRight;
		int canvasHeight = this.getHeight() - mPaddingTop - mPaddingBottom;

		// Icon size and the gap between icon and text
		int iconWidth = (mDrawablePlacement != DrawablePlacement.NONE)? d.getIntrinsicWidth() : 0;
		int iconHeight = (mDrawablePlacement != DrawablePlacement.NONE)? d.getIntrinsicHeight() : 0;
		int drawablePadding = (mDrawablePlacement != DrawablePlacement.NONE) ? this.getCompoundDrawablePadding() : 0;
		int textPadding = 0;
		
		StaticLayout layout;
		Layout.Alignment textAlignment = Layout.Alignment.ALIGN_NORMAL;
		
		int verticalOffset = 0;
		int horizontalOffset = 0;
		int drawableAlignment = this.getDrawableAlignment();
		int left = mPaddingLeft;
		int top = mPaddingTop;
		int gravity = this.getGravity();
		int horizontal = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
		int vertical = (gravity & Gravity.VERTICAL_GRAVITY_MASK);
		
		// Any value other than the three constants keeps ALIGN_NORMAL.
		if(mTextAlignment == TextAlignment.LEFT)
		{
			textAlignment = Layout.Alignment.ALIGN_NORMAL;
		}
		else if(mTextAlignment == TextAlignment.CENTER)
		{
			textAlignment = Layout.Alignment.ALIGN_CENTER;
		}
		else if(mTextAlignment == TextAlignment.RIGHT)
		{
			textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
		}

		// Set on every draw so that state-dependent colors, such as a pressed text color, take
		// effect.
		mTextPaint.setColor(this.getCurrentTextColor());

		// With a side icon, the text wraps in the width left after the icon and the gap. Example:
		// a 300 px canvas, a 48 px icon and an 8 px gap give a 244 px layout.
		if(mDrawablePlacement == DrawablePlacement.LEFT || mDrawablePlacement == DrawablePlacement.RIGHT)
		{
			layout = new StaticLayout(this.getText(), mTextPaint,
					canvasWidth - drawablePadding - iconWidth,
					textAlignment, 1.0f, 0.0f, false);		
		}
		else
		{
			layout = new StaticLayout(this.getText(), mTextPaint,
					canvasWidth,
					textAlignment, 1.0f, 0.0f, false);		
		}

		int lineCount = layout.getLineCount();
		textBoxHeight = layout.getHeight();

		// Total Width of Text Box
		for(int line = 0; line < lineCount; line++)
		{
			// The widest line, not the layout width, is what is actually drawn, so gravity
			// positions that extent.
			textBoxWidth = Math.max(textBoxWidth, (int)layout.getLineWidth(line));
		}

		// Calculate offset for multi-line text
		if(mTextAlignment == TextAlignment.LEFT) textPadding = 0;
		// ALIGN_OPPOSITE and ALIGN_CENTER already push short lines right or to the middle inside
		// the layout, and textPadding is subtracted later to pull the widest line back to the
		// block's left edge. Example: a 244 px layout with a 150 px widest line gives 94 for RIGHT
		// and 47 for CENTER.
		if(mTextAlignment == TextAlignment.RIGHT) textPadding = layout.getWidth() - textBoxWidth;
		if(mTextAlignment == TextAlignment.CENTER) textPadding = (layout.getWidth() - textBoxWidth) / 2;

		// Total width and height
		int width, height;

		// Stacked placement adds the icon, gap and text heights; side placement adds the widths
		// and takes the taller of icon and text.
		if(mDrawablePlacement == DrawablePlacement.TOP || mDrawablePlacement == DrawablePlacement.BOTTOM)
		{
			width = textBoxWidth;
			height = iconHeight + drawablePadding + textBoxHeight;
		}
		else
		{
			width = iconWidth + drawablePadding + textBoxWidth;
			height = Math.max(iconHeight, textBoxHeight);
		}

		// Determine Starting Position based on Gravity
		if(horizontal == Gravity.RIGHT) left = left + (canvasWidth - width);
		if(horizontal == Gravity.CENTER_HORIZONTAL) left = left + ((canvasWidth - width) / 2);
		if(vertical == Gravity.BOTTOM) top = top + (canvasHeight - height);
		if(vertical == Gravity.CENTER_VERTICAL) top = top + ((canvasHeight - height) / 2);

		// Draw The Icon
		if(mDrawablePlacement != DrawablePlacement.NONE)
		{
			if(mDrawablePlacement == DrawablePlacement.LEFT)
			{
				d.setBounds(left, top,
						d.getIntrinsicWidth() + left, d.getIntrinsicHeight() + top);
			}
			
			if(mDrawablePlacement == DrawablePlacement.TOP)
			{
				// Icons above or below are centered over the block width, which is the text width.
				int iconOffset = (width - iconWidth) / 2;
				d.setBounds(left + iconOffset, top,
						d.getIntrinsicWidth() + left + iconOffset, d.getIntrinsicHeight() + top);
			}
			
			if(mDrawablePlacement == DrawablePlacement.RIGHT)
			{
				// A right icon sits at the block's far edge. The text still starts at the block's
				// left because horizontalOffset is cancelled below.
				int iconOffset = (width - iconWidth);
				d.setBounds(left + iconOffset, top,
						d.getIntrinsicWidth() + left + iconOffset, d.getIntrinsicHeight() + top);
			}
			
			if(mDrawablePlacement == DrawablePlacement.BOTTOM)
			{
				int iconOffsetX = (width - iconWidth) / 2;
				// A bottom icon sits at the block's bottom; the text stays at the block's top
				// because verticalOffset is set only for TOP.
				int iconOffsetY = height - iconHeight;
				d.setBounds(left + iconOffsetX, top + iconOffsetY,
						d.getIntrinsicWidth() + left + iconOffsetX, d.getIntrinsicHeight() + top + iconOffsetY);
			}
			
			d.draw(canvas);
		}

		// Draw the text
		canvas.save();
		
		if(mDrawablePlacement == DrawablePlacement.TOP || mDrawablePlacement == DrawablePlacement.BOTTOM)
		{
			horizontalOffset = 0;
		}
		else
		{
			horizontalOffset = iconWidth + drawablePadding;
		}

		if(mDrawablePlacement == DrawablePlacement.TOP)
		{
			verticalOffset = iconHeight + drawablePadding;
		}
		
		if(mDrawablePlacement == DrawablePlacement.RIGHT)
		{
			horizontalOffset = horizontalOffset - (iconWidth + drawablePadding);
		}
		
		// Subtracting textPadding moves the layout left so that its widest line starts at the
		// computed position.
		left = left + horizontalOffset - textPadding;
		top = top + verticalOffset;

		// Vertical alignment of icon with text.
		if(mDrawablePlacement == DrawablePlacement.LEFT || mDrawablePlacement == DrawablePlacement.RIGHT)
		{
			// The shift is measured from the icon's top. An icon 48 high and text 20 high move the
			// text 28 down for BOTTOM and 14 for MIDDLE; text taller than the icon gives a
			// negative shift.
			if(drawableAlignment == DrawableAlignment.BOTTOM)
			{
				top = top + iconHeight - textBoxHeight;
			}

			if(drawableAlignment == DrawableAlignment.MIDDLE)
			{
				top = top + ((iconHeight - textBoxHeight) / 2);
			}
		}
		
		canvas.translate(left, top);
		layout.draw(canvas);
		canvas.restore();
	}
}
