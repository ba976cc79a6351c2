/*
 * An ImageView that tints its image by turning a ColorStateList into a colour filter for the
 * current drawable state. Both constructors read the image_tint attribute, either resolving a
 * referenced colour state list through AppCompatResources or reading it directly, and then apply
 * it. drawableStateChanged reapplies the tint for stateful lists. setImageTint swaps the list and
 * mode at runtime and clears the filter when given null.
 */
package com.valtavel.ssalmy;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
    ImageView that applies a tint color state list read from its attributes.
*/
public class TintableImageView extends ImageView {
    private ColorStateList tint;
    /**
     * SRC_IN paints the tint colour only where the image has pixels and keeps its alpha, so the
     * shape survives.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet atts) {
        super(context, atts);
        readAttributes(context, atts, 0);
    }

    public TintableImageView(Context context, AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);
        readAttributes(context, atts, defStyle);
    }

    /**
     * With a null tint this returns without touching any filter already set.
     */
    private void applyTint() {
        if (tint != null) {
            // A state with no matching colour in the list yields Color.TRANSPARENT.
            int color = tint.getColorForState(getDrawableState(), Color.TRANSPARENT);
            setColorFilter(color, tintMode);
        }
    }

    private void readAttributes(Context context, AttributeSet atts, int defStyle) {
        try {
            // With a null context nothing is read, so the tint stays null.
            if (context != null) {
                // defStyle is passed as the default style
                // attribute.
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, atts, R.styleable.TintableImageView, defStyle, 0);
                // The value is 0 when the attribute is missing or holds a literal colour instead
                // of a reference, so the else branch reads it directly and may get null.
                final int tintId = a.getResourceId(R.styleable.TintableImageView_image_tint, 0);
                if (tintId != 0) {
                    // resolve the referenced color state list
                    this.tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
                } else {
                    // otherwise try to read it directly
                    this.tint = a.getColorStateList(R.styleable.TintableImageView_image_tint);
                }

                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // we'll just leave it unconfigured
        }
    }

    public final void setImageTint(ColorStateList tint, PorterDuff.Mode tint_mode) {
        this.tint = tint;
        this.tintMode = tint_mode;

        // Unlike applyTint, a null tint here clears the filter, and invalidate redraws with the
        // new colour.
        if (tint != null) {
            int color = tint.getColorForState(getDrawableState(), Color.TRANSPARENT);
            super.setColorFilter(color, tint_mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list gives the same colour for every state, so only a stateful one needs the
        // filter recomputed.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
