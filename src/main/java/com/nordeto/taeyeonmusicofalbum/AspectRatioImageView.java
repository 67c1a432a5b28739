/*
 * An ImageView that resizes itself at measure time so its box follows the drawable's aspect ratio.
 * The constructor reads from XML a bit set of aspect modes, an optional ancestor id and two
 * ratios. onMeasure takes the spec sizes minus padding as the available box and may cap it by a
 * fraction of that ancestor's size. It then swaps one or both measure specs for EXACTLY sizes
 * derived from the drawable's intrinsic size and passes them to ImageView.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean keepAspectWidth;
	private final boolean keepAspectHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView (Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The aspect attribute is a bit set. Bit 1 derives height from width, bit 2 derives width
		// from height, and both together fit the drawable inside the available box.
		keepAspectWidth = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 1) == 1;
		keepAspectHeight = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 2) == 2;
		// NO_ID means no target ancestor. The ancestor cap is also skipped when both ratios are 1.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingLeft = this.getPaddingLeft();
		int paddingRight = this.getPaddingRight();
		int paddingTop = this.getPaddingTop();
		int paddingBottom = this.getPaddingBottom();
		
		int paddingWidth = paddingLeft + paddingRight;
		int paddingHeight = paddingTop + paddingBottom;
		
		// The spec mode is ignored, so EXACTLY and AT_MOST sizes bound the box alike.
		double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// Limit the available size by a ratio of an ancestor view's size
		if (targetViewId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d)) {
			ViewParent parent = this.getParent();
			// The window root's parent is not a View, so the walk ends there.
			while (parent instanceof View) {
				// The walk stops at the nearest ancestor with a matching id; if none matches, the
				// box is left uncapped.
				View topParent = (View) parent;
				if (topParent.getId() == targetViewId) {
					ViewGroup.LayoutParams params = topParent.getLayoutParams();
					if (params != null) {
						// A positive layout size is a fixed dimension and is preferred;
						// match_parent and wrap_content are negative, so the measured size is used
						// instead. With widthRatio 0.5, a 600 px ancestor and 20 px of padding,
						// the cap is 280.
						double maxWidth = widthRatio * (params.width > 0 ? params.width : topParent.getMeasuredWidth()) - paddingWidth;
						double maxHeight = heightRatio * (params.height > 0 ? params.height : topParent.getMeasuredHeight()) - paddingHeight;
						// A cap can only shrink the box, and a non-positive cap is ignored.
						parentWidth = maxWidth > 0 && parentWidth > maxWidth ? maxWidth : parentWidth;
						parentHeight = maxHeight > 0 && parentHeight > maxHeight ? maxHeight : parentHeight;
					}
					break;
				}
				parent = topParent.getParent();
			}
		}
		
		Drawable d = this.getDrawable();
		
		// With no drawable there is no ratio to keep, so default measuring applies.
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		else {
			if (keepAspectWidth && keepAspectHeight) {
				double width = d.getIntrinsicWidth();
				double height = d.getIntrinsicHeight();
				
				// Drawables with no intrinsic size report -1 and fall back to default measuring.
				if (width > 0 && height > 0) {
					// The smaller fit is taken so both sides stay inside the box. A 400x200
					// drawable in a 300x300 box gives min(0.75, 1.5) = 0.75, which measures
					// 300x150 plus padding.
					double scaleFactor = Math.min(Math.abs(parentWidth / width), Math.abs(parentHeight / height));
					
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * scaleFactor + 0.5d) + paddingWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * scaleFactor + 0.5d) + paddingHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else {
				if (keepAspectWidth) {
					double width = d.getIntrinsicWidth();
					double height = d.getIntrinsicHeight();
					
					if (width > 0) {
						// The width spec is kept and the height becomes exactly width times the
						// drawable's ratio. A 300 px width with a 400x200 drawable gives 150 plus
						// padding.
						heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (0.5d + parentWidth * height / width) + paddingHeight, MeasureSpec.EXACTLY);
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
					else
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else if (keepAspectHeight) {
					double width = d.getIntrinsicWidth();
					double height = d.getIntrinsicHeight();
					
					if (height > 0) {
						// This is the mirror case: height is kept and width follows it. A 200 px
						// height with a 400x200 drawable gives 400 plus padding.
						widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (0.5d + parentHeight * width / height) + paddingWidth, MeasureSpec.EXACTLY);
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
					else
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
