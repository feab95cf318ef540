/*
 * Relative layout that covers the system-window inset strips with the drawable from the
 * insetForeground attribute. fitSystemWindows records a copy of the insets and enables drawing;
 * draw then paints four edge strips on top of the children, and nothing is painted before insets
 * exist.
 */
package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws a scrim drawable in the insets passed to {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * Null before fitSystemWindows has run, which keeps draw from painting any scrim.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a =
                context.obtainStyledAttributes(attrs,
                		R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();
        // Starts with drawing off; it is switched on in fitSystemWindows only when a drawable is
        // present.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The canvas is moved by the scroll offset so the scrim tracks the visible edges, then
            // restored to the saved count after the strips.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips are clipped to the band between the top and bottom strips, so corners
            // get one coat: height 1920 with top 63 and bottom 126 gives the band y 63 to 1794.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right.
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets at this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Setting the view as callback lets the drawable invalidate it; the detach step clears
            // this so no reference to the view remains.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {}
}
