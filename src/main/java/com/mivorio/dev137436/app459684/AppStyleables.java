package com.mivorio.dev137436.app459684;

/**
 * The styleable attribute arrays that the custom views read, backed by the declare-styleable
 * entries in res/values/attrs.xml.
 */
public final class AppStyleables {
    private AppStyleables() {
    }

    public static final class Styleables {
        /** Index 0: the scrim drawable drawn inside the insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsView;
    }

    public static final class StyleableAttrs {
        /** Index 0: the slide duration in milliseconds. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** Index 0: the tint colour or colour-state-list reference. */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
