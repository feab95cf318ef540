/*
 * Linear layout that paints the insetForeground drawable, read through the same styleable as the
 * frame variant, over the system-window inset strips. Insets handed to fitSystemWindows are copied
 * and enable drawing, after which draw paints the top, bottom, left and right strips over the
 * children.
 */
package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws a scrim drawable in the insets passed to {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * Stays null until the first fitSystemWindows call, and draw paints no scrim while it is null.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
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
        // Drawing stays disabled until insets arrive, and fitSystemWindows enables it only if the
        // attribute produced a drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll position pins the strips to the visible edges; the canvas
            // state saved just before is restored once all four strips are drawn.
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
            // Left and right strips lie between the top and bottom ones; with width 1080 and right
            // inset 0 the right strip is (1080, top, 1080, bottom), which is empty.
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
        // True tells the framework the insets were consumed by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The view becomes the drawable's callback while attached so the drawable can trigger
            // redraws, and the detach step removes that link again.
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
