/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, fitting the available
 * width, height or both as chosen by a bit-flag fill attribute. The constructor reads the flags,
 * an optional ancestor id and two ratio factors once; onMeasure first caps the content area at a
 * fraction of that ancestor's size, then swaps one or both measure specs for EXACTLY sizes before
 * delegating to ImageView.
 */
package com.mivorio.dev455392.app612198;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean	fitWidth;
	private final boolean	fitHeight;
	private final int		relativeToId;
	private final double	widthRatio;
	private final double	heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 0x1 enables width fitting and 0x2 height fitting; fill 3 sets both, while 0 leaves
		// plain ImageView measuring.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fill, 0) & 0x1) == 0x1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fill, 0) & 0x2) == 0x2;
		// NO_ID means no ancestor cap, and onMeasure then skips the ancestor walk.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Content box left for the drawable, kept as doubles so the scaling below rounds only
		// once.
		double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		if (relativeToId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			// walk up the ancestors until the view with the given id is found
			ViewParent viewParent = this.getParent();
			View parent = viewParent instanceof View ? (View) viewParent : null;
			while (parent != null) {
				if (parent.getId() == relativeToId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A positive layout-param size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured size is used instead.
						double parentWidth = (lp.width > 0) ? lp.width : parent.getMeasuredWidth();
						parentWidth = parentWidth * widthRatio - horizontalPadding;
						double parentHeight = (lp.height > 0) ? lp.height : parent.getMeasuredHeight();
						parentHeight = parentHeight * heightRatio - verticalPadding;
						// The cap only shrinks: an ancestor 1000 wide with widthRatio 0.5 and 20
						// px padding gives 480, so a 600 content width becomes 480; a non-positive
						// cap is ignored.
						if (parentWidth > 0 && width > parentWidth) {
							width = parentWidth;
						}
						if (parentHeight > 0 && height > parentHeight) {
							height = parentHeight;
						}
					}
					break;
				}
				viewParent = parent.getParent();
				parent = viewParent instanceof View ? (View) viewParent : null;
			}
		}		
		
		Drawable drawable = getDrawable();
		if (drawable != null){
			if (fitWidth && fitHeight) {
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size fall back to ImageView measuring.
				if (dWidth <= 0 || dHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					// The smaller scale makes both sides fit: content 300x400 and drawable 100x50
					// give scales 3 and 8, so the result is 300x150 plus padding.
					double ratio = Math.min(Math.abs(width / dWidth), Math.abs(height / dHeight));
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (dWidth * ratio + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (dHeight * ratio + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitWidth) {
				double dWidth = drawable.getIntrinsicWidth();
				if (dWidth > 0){
					double dHeight = drawable.getIntrinsicHeight();
					// Width spec stays as given; height follows the drawable, e.g. width 300 and a
					// 100x50 drawable give 150 plus padding, with +0.5 rounding to nearest.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * dHeight / dWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec,heightMeasureSpec);
				}
				else{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight){
				double dHeight = drawable.getIntrinsicHeight();
				if (dHeight > 0){
					double dWidth = drawable.getIntrinsicWidth();
					// Mirror case: height 200 and a 100x50 drawable give width 400 plus padding.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * dWidth / dHeight + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
