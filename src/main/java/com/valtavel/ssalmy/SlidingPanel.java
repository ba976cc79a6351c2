/*
 * A LinearLayout panel that reads a slide duration from its XML attributes, falling back to 300,
 * and loads a fade animation when it is built. The nested SavedState carries one visibility int
 * through a Parcel after the superclass state. The animation listener sets the panel to GONE when
 * an animation ends.
 */
package com.valtavel.ssalmy;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet atts) {
        super(context, atts);
        // Both the default style attribute and the default style resource are 0, so only the XML
        // attributes and the theme supply values.
        TypedArray a = context.obtainStyledAttributes(atts, R.styleable.SlidingPanel, 0, 0);
        // Read it before recycle, because the array must not be used afterwards.
        this.duration = a.getInt(R.styleable.SlidingPanel_slide_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * The read order must match writeToParcel: superclass state first, then the visibility
         * int, or the values come back shifted.
         */
        SavedState(Parcel source) {
            super(source);
            this.visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * Parcel uses this CREATOR to rebuild SavedState objects, singly or as arrays.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };
    }

    // Hides the panel once the animation finishes.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE also drops the panel from layout, so its space is freed and not just hidden.
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

    };
}
