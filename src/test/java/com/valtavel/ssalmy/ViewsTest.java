/*
 * Builds each custom view from a Robolectric attribute set and checks the behavior each attribute
 * sets up: how AspectRatioImageView measures, the color filter TintableImageView applies and the
 * visibility SlidingPanel ends with after its animation.
 */
package com.valtavel.ssalmy;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewFitsTheDrawableInsideBothLimits() {
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspect_fix, "width|height").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);

        // 300 wide allows a scale of 3, 100 high a scale of 2: the smaller wins.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));

        // The scale of 2 gives 100 × 2 = 200 wide and 50 × 2 = 100 high.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewAppliesTheTintFromItsAttributes() {
        TintableImageView view = new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.image_tint, "#ffff0000").build());

        // PorterDuffColorFilter instances compare equal when their color and mode match, and
        // "#ffff0000" is the same value as Color.RED.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.slide_duration, "200").build());

        // The listener is called directly with a null animation, so it must not use its argument,
        // and no real animation or slide_duration wait is involved.
        panel.animationListener.onAnimationEnd(null);

        assertEquals(View.GONE, panel.getVisibility());
    }
}
