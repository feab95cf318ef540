/*
 * Adds a tint to ImageView. A ColorStateList and a blend mode, read from XML or set in code,
 * become a color filter holding the color for the view's current drawable state. When the drawable
 * state changes and the list is stateful, the color is looked up again, so states such as pressed
 * or focused change the tint. The static helper sets an image and its tint in one call.
 */
package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * SRC_IN unless setImageTint replaces it; applyTint always uses the stored mode.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadTintAttributes(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadTintAttributes(context, attrs, 0);
     }

    /**
     * Reads no attributes, so the view starts without a tint.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public static void setTintedImageResource(TintableImageView tintableImageView, int resId,
                                              ColorStateList tintList) {
        if(tintableImageView == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }

        // A resource id of 0 clears the image instead of loading one.
        if(resId != 0) {
            tintableImageView.setImageResource(resId);
        } else {
            tintableImageView.setImageDrawable(null);
        }

        // Applied in SRC_IN whatever mode was set before; a null list clears the color filter.
        tintableImageView.setImageTint(tintList, PorterDuff.Mode.SRC_IN);
    }

    public final void setImageTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        tintMode = mode;

        if(tintList != null) {
            // States the list does not cover fall back to color 0, which is fully transparent.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);

            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        if(context == null) {
            return;
        }

        // If a referenced color is missing, the NotFoundException is swallowed, no XML tint is
        // applied and construction goes on.
        try{
            TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs,
                    R.styleable.TintableImageView, defStyleAttr, 0);

            // The tint attribute may be a color resource reference, resolved through
            // AppCompatResources, or an inline color read directly from the array.
            int colorId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
            if(colorId != 0) {
                tintList = AppCompatResources.getColorStateList(context, colorId);
            } else {
                tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
            }
            typedArray.recycle();

            applyTint();
        }
        catch(Resources.NotFoundException e)
        { }
    }

    private void applyTint() {
        if(tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0),
                    tintMode);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same color in every state, so only stateful lists need the
        // color applied again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
