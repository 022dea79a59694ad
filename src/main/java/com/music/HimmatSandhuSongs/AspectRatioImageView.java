/*
 * An ImageView that, while being measured, sizes itself to keep its drawable's intrinsic aspect
 * ratio, changing its width, its height or both as chosen by a bit-mask attribute. The constructor
 * reads the layout attributes once into final fields, and onMeasure uses them on every pass. When
 * a target ancestor id and a ratio other than 1.0 are given, the space offered by the parent is
 * first capped to that fraction of the nearest ancestor with that id. Any case it cannot resolve
 * is left to ImageView's own measuring.
 */
package com.music.HimmatSandhuSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Holds View.NO_ID when the attribute is absent, which turns the ancestor cap off.
	 */
	private final int targetViewId;
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask: 1 = adjust width, 2 = adjust height
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// Ratios default to 1.0, and that default turns the ancestor cap off.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled once every attribute has been read, so all reads come
		// before this line.
		a.recycle();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizPadding = getPaddingLeft() + getPaddingRight();
		int vertPadding = getPaddingTop() + getPaddingBottom();
		// Available content size is the spec size minus padding, taken whatever the spec mode is.
		double pwidth = (MeasureSpec.getSize(widthMeasureSpec) - horizPadding);
		double pheight = (MeasureSpec.getSize(heightMeasureSpec) - vertPadding);
		if((targetViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			// limit the available size to a fraction of the target ancestor's size
			View parent = (getParent() instanceof View) ? (View) getParent() : null;
			while(parent != null)
			{
				if(parent.getId() == targetViewId)
				{
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if(params != null)
					{
						// An explicit layout size is preferred; MATCH_PARENT and WRAP_CONTENT are
						// not positive and fall back to the ancestor's measured size. Example:
						// width 600, widthRatio 0.5 and padding 20 give 600 * 0.5 - 20 = 280,
						// which replaces pwidth only if pwidth is larger.
						double tpwidth = ((((params.width > 0) ? params.width : parent.getMeasuredWidth()) * widthRatio) - horizPadding);
						double tpheight = ((((params.height > 0) ? params.height : parent.getMeasuredHeight()) * heightRatio) - vertPadding);
						if((tpwidth > 0) && (pwidth > tpwidth)) pwidth = tpwidth;
						if((tpheight > 0) && (pheight > tpheight)) pheight = tpheight;
					}
					// The search stops at the first ancestor with the id, even when it has no
					// layout params.
					break;
				}
				// The hierarchy's root has a parent that is not a View, and the search ends there.
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
		}
		Drawable d = getDrawable();
		if(d != null)
		{
			if(adjustWidth && adjustHeight)
			{
				// both ways
				double idwidth = d.getIntrinsicWidth();
				double idheight = d.getIntrinsicHeight();
				if((idwidth > 0) && (idheight > 0))
				{
					// The smaller scale fits the drawable inside both limits. Example: 300x400
					// available and a 100x50 drawable give ratios 3 and 8, so 3 is used and the
					// view becomes 300x150 plus padding, both EXACTLY.
					double wratio = Math.abs(pwidth / idwidth);
					double hratio = Math.abs(pheight / idheight);
					double ratio = Math.min(wratio, hratio);
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					widthSize = ((int) ((idwidth * ratio) + 0.5)) + horizPadding;
					heightSize = ((int) ((idheight * ratio) + 0.5)) + vertPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				}
				else
				{
					// getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no
					// intrinsic size, and then no ratio exists.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(adjustWidth)
			{
				double idwidth = d.getIntrinsicWidth();
				if(idwidth > 0)
				{
					// The width spec is kept and the height follows from it. Example: pwidth 300
					// with a 200x100 drawable gives 300 * 100 / 200 = 150, plus vertical padding.
					heightSize = ((int) (0.5 + ((pwidth * d.getIntrinsicHeight()) / idwidth))) + vertPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(adjustHeight)
			{
				double idheight = d.getIntrinsicHeight();
				if(idheight > 0)
				{
					// The mirror of the width case: the height spec is kept and the width is
					// derived from it.
					widthSize = ((int) (0.5 + ((pheight * d.getIntrinsicWidth()) / idheight))) + horizPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
