/*
 * ImageView that sizes itself to keep its drawable's intrinsic aspect ratio along the axes chosen
 * in XML. The constructor reads the style attributes once into final fields. onMeasure then takes
 * the space offered by the measure specs, minus padding, and may cap it by a scaled size of a
 * chosen ancestor. It hands ImageView's onMeasure an EXACTLY spec for each derived dimension and
 * falls back to plain measuring when no usable drawable size exists.
 */
package com.valtavel.ssalmy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * When set, the width spec is kept and the height is derived from it.
	 */
	private final boolean fixWidth;
	/**
	 * When set, the height spec is kept and the width is derived; with both set, the drawable is
	 * scaled to fit inside both limits.
	 */
	private final boolean fixHeight;
	/**
	 * Id of an ancestor whose size, times the ratios, caps the space available to this view.
	 */
	private final int parentId;
	/**
	 * Both ratios default to 1.0, and when both are 1 the ancestor search is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspect_fix is a bit set: bit 1 fixes the width and bit 2 fixes the height, so the value
		// 3 fixes both.
		this.fixWidth = (a.getInt(R.styleable.AspectRatioImageView_aspect_fix, 0) & 1) == 1;
		this.fixHeight = (a.getInt(R.styleable.AspectRatioImageView_aspect_fix, 0) & 2) == 2;
		// NO_ID means no ancestor is chosen, and the ancestor cap is then skipped.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspect_parent, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_width_ratio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_height_ratio, 1.0f);
		// Must come after the last attribute read, since it returns the TypedArray for reuse.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// The limits come from the spec sizes in every mode, so the fixWidth branch uses this size
		// even when the width is UNSPECIFIED.
		double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Limit the available space by the size of the chosen ancestor, scaled by the ratios.
		View ancestor = (View) getParent();
		ViewGroup.LayoutParams p;
		double ancestorCap;
		if (parentId != View.NO_ID &&
		    (widthRatio != 1 || heightRatio != 1)) {
			// Walks up the parents until it reaches the view with parentId, or a parent that is
			// not a View, which ends the search with no cap.
			while (ancestor != null) {
				if (ancestor.getId() == parentId) {
					p = ancestor.getLayoutParams();
					if (p != null) {
						// A positive fixed layout width is preferred; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is
						// used. Example: p.width 400, widthRatio 0.5 and hPadding 20 give a cap of
						// 180, which lowers a widthLimit of 300 to 180.
						ancestorCap = p.width > 0
							? p.width * widthRatio - hPadding
							: ancestor.getMeasuredWidth() * widthRatio - hPadding;
						// The cap only ever lowers the limit, and only when it is positive, so an
						// ancestor not yet measured (width 0) leaves the limit as it was.
						if (ancestorCap > 0 && widthLimit > ancestorCap)
							widthLimit = ancestorCap;
						ancestorCap = p.height > 0
							? p.height * heightRatio - vPadding
							: ancestor.getMeasuredHeight() * heightRatio - vPadding;
						if (ancestorCap > 0 && heightLimit > ancestorCap)
							heightLimit = ancestorCap;
					}
					// Stops at the first matching ancestor whether or not it had layout params.
					break;
				} else if (ancestor.getParent() instanceof View) {
					ancestor = (View) ancestor.getParent();
				} else {
					ancestor = null;
				}
			}
		}

		Drawable d = getDrawable();

		/*
		 * If we don't have the drawable or it doesn't have intrinsic dimensions
		 * then we can't compute the dimensions.
		 */
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (fixWidth && fixHeight) {
			double intW = d.getIntrinsicWidth();
			double intH = d.getIntrinsicHeight();
			// Drawables that report no intrinsic size (-1 or 0) fall back to default measuring.
			if (intW > 0.0f && intH > 0.0f) {
				double scaleX = Math.abs(widthLimit / intW);
				// An unspecified height, as in a vertical scroll, sets no limit: the width decides.
				double scaleY = heightMode == MeasureSpec.UNSPECIFIED ? scaleX : Math.abs(heightLimit / intH);
				// Taking the smaller scale makes the image fit both limits. Example: intrinsic
				// 200x100 with limits 300x120 gives scaleX 1.5, scaleY 1.2, min 1.2, so 240x120
				// plus padding.
				double scaleMin = Math.min(scaleX, scaleY);
				// Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
				final int calcMinWidth = (int) (intW * scaleMin + 0.5f);
				final int calcMinHeight = (int) (intH * scaleMin + 0.5f);
				super.onMeasure(MeasureSpec.makeMeasureSpec(calcMinWidth + hPadding, MeasureSpec.EXACTLY),
				                MeasureSpec.makeMeasureSpec(calcMinHeight + vPadding, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (fixWidth) {
			double intW = d.getIntrinsicWidth();
			if (intW > 0.0f) {
				// Example: widthLimit 300 and intrinsic 200x100 give 300*100/200 = 150, so the
				// height spec is EXACTLY 150 plus vertical padding, and the width spec is passed
				// on unchanged.
				final int calcMinHeight = (int) (widthLimit * d.getIntrinsicHeight() / intW + 0.5f);
				super.onMeasure(widthMeasureSpec,
				                MeasureSpec.makeMeasureSpec(calcMinHeight + vPadding, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (fixHeight) {
			double intH = d.getIntrinsicHeight();
			if (intH > 0.0f) {
				// Mirror of the fixWidth case: heightLimit 150 and intrinsic 200x100 give a width
				// of 300 plus horizontal padding, and the height spec is passed on unchanged.
				final int calcMinWidth = (int) (d.getIntrinsicWidth() * heightLimit / intH + 0.5f);
				super.onMeasure(MeasureSpec.makeMeasureSpec(calcMinWidth + hPadding, MeasureSpec.EXACTLY),
				                heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
