/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the fit
 * mode, an ancestor id and two ratios from XML attributes into final fields. onMeasure first caps
 * the available content size at a fraction of that ancestor's size. It then derives one or both
 * dimensions from the drawable and passes EXACTLY specs to ImageView's own measuring.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidthToHeight, fitHeightToWidth;
	/**
	 * Id of an ancestor whose size bounds this view; -1 when the attribute is absent, which turns
	 * the cap off.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height used as the cap; both default to 1.
	 */
	private final double ratioWidth, ratioHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fitMode is a bit set: 1 fits height to width, 2 fits width to height, and 3 does both.
		// The default 0 does neither.
		this.fitHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x01) == 0x01;
		this.fitWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x02) == 0x02;
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		this.ratioWidth = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.ratioHeight = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Content size offered by the parent, with padding removed; padding is added back when the
		// exact specs are built.
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// The cap applies only when an ancestor id is set and at least one ratio differs from 1.
		if (parentViewId != -1 && !(ratioWidth == 1 && ratioHeight == 1)) {
			View parent = (View) getParent();
			while (true) {
				if (parent == null) {
					break;
				}
				if (parent.getId() == parentViewId) {
					ViewGroup.LayoutParams lps = parent.getLayoutParams();
					if (lps != null) {
						// A positive layout width wins over the measured width, since MATCH_PARENT
						// and WRAP_CONTENT are negative. With a measured width of 600, ratio 0.5
						// and padding 20, the cap is 280.
						double maxWidth = (lps.width > 0 ? lps.width : parent.getMeasuredWidth()) * ratioWidth - paddingWidth;
						double maxHeight = (lps.height > 0 ? lps.height : parent.getMeasuredHeight()) * ratioHeight - paddingHeight;
						if (maxWidth > 0 && w > maxWidth)
							w = maxWidth;
						if (maxHeight > 0 && h > maxHeight)
							h = maxHeight;
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		double iw, ih;
		if (drawable != null) {
			if (fitHeightToWidth && fitWidthToHeight) {
				iw = drawable.getIntrinsicWidth();
				ih = drawable.getIntrinsicHeight();
				if (iw <= 0 || ih <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					// The smaller scale keeps the whole image inside w by h: with w 300, h 400 and
					// a 100 by 200 image, the factor is min(3, 2) = 2, giving 200 by 400 plus
					// padding.
					double factor = Math.min(Math.abs(w / iw), Math.abs(h / ih));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (iw * factor + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (ih * factor + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
					);
				}
			} else if (fitHeightToWidth) {
				iw = drawable.getIntrinsicWidth();
				if (iw <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					ih = drawable.getIntrinsicHeight();
					// Height follows the width ratio while the width spec passes through
					// unchanged; adding 0.5 before the int cast rounds to nearest.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (w * ih / iw + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
					);
				}
			} else if (fitWidthToHeight) {
				ih = drawable.getIntrinsicHeight();
				if (ih <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					iw = drawable.getIntrinsicWidth();
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (h * iw / ih + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
