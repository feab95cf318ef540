/*
 * Text view that always reports itself focused and ignores focus loss, so focus-dependent TextView
 * behaviour such as a marquee keeps running.
 */
package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context pContext) {
		super(pContext);
	}

	public ScrollingTextView(Context pContext, AttributeSet pAttributes) {
		super(pContext, pAttributes);
	}

	public ScrollingTextView(Context pContext, AttributeSet pAttributes, int pDefStyleAttr) {
		super(pContext, pAttributes, pDefStyleAttr);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean pFocused, int pDirection, Rect pPreviouslyFocusedRect) {
		// Only gains of focus reach TextView; a loss is swallowed so its focused state never
		// changes.
		if(pFocused)
			super.onFocusChanged(pFocused, pDirection, pPreviouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean pHasWindowFocus) {
		// Window focus loss is likewise withheld from TextView.
		if(pHasWindowFocus)
			super.onWindowFocusChanged(pHasWindowFocus);
	}
}
