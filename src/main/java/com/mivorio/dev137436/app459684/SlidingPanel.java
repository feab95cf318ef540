/*
 * A LinearLayout that reads a slide duration from its XML attributes and loads a fade animation.
 * It also holds a listener that sets the view to GONE when an animation it is attached to ends.
 * SavedState carries one int through a parcel, after the base view state.
 */
package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean isHidden = false;
    private Animation fadeAnimation = null;
    /**
     * Only the end callback acts. GONE removes the panel from layout, so it also stops taking
     * space.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                                              public final void onAnimationRepeat(Animation animation) {
                                              }

                                              public final void onAnimationStart(Animation animation) {
                                              }

                                              public final void onAnimationEnd(Animation animation) {
                                                  setVisibility(View.GONE);
                                              }
                                          };

    public SlidingPanel(Context context, AttributeSet attribs) {
        super(context, attribs);
        // Neither a default style attribute nor a default style resource is given, so only the XML
        // attributes and the theme supply values.
        TypedArray attr = context.obtainStyledAttributes(attribs, R.styleable.SlidingPanel, 0, 0);
        // Duration is 300 when the attribute is absent.
        duration = attr.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // The array must not be used after recycle, so the value is read first.
        attr.recycle();

        // Loaded once per instance from the fade animation resource.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel parcel) {
            // The base state is read first so the parcel position lines up with the order used in
            // writeToParcel.
            super(parcel);
            this.savedValue = parcel.readInt();
        }

        /**
         * Parcelable needs this static creator to rebuild SavedState, and arrays of it, from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>(){
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            // Written after the base state; the read in the Parcel constructor must keep the same
            // order.
            parcel.writeInt(this.savedValue);
        }
    }
}
