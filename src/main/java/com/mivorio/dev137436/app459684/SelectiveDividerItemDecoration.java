/*
 * Reserves space for and draws dividers between items of a vertical or horizontal RecyclerView
 * list. A divider goes before an item only when its view holder opts in through Selectable;
 * otherwise a default decides. getItemOffsets reserves the gap: the divider thickness plus
 * padding, with extra spacing at the first content item and at the last item. onDraw paints the
 * theme's list divider into that gap. Both methods ask shouldDrawDivider for each item.
 */
package com.mivorio.dev137436.app459684;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Taken from the theme's android:listDivider attribute; its intrinsic size sets how thick the
     * reserved gap is.
     */
    private Drawable divider;
    private int orientation;
    private int padding;
    private int spacing;
    /**
     * Set to true in the constructor; adapter position 0 is then treated as a header, so the
     * leading spacing goes to position 1 instead of 0.
     */
    private boolean hasHeader;
    /**
     * Never assigned in the shown code, so it stays false: holders that do not implement
     * Selectable get no divider.
     */
    private boolean selectedByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // A one-attribute array, so index 0 holds the listDivider drawable; the TypedArray is
        // recycled as soon as it has been read.
        final TypedArray style = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = style.getDrawable(0);
        style.recycle();
        // Only the two LinearLayoutManager orientations are accepted; any other value throws,
        // after the divider is read and before the other fields are set.
        if (orientation != LinearLayoutManager.HORIZONTAL &&
                orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Leading and trailing spacing start equal to the divider padding.
        spacing = padding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        /* if the view holder implements Selectable, it decides whether a divider is drawn;
        *  otherwise the default applies
        * */
        RecyclerView.ViewHolder child = parent.getChildViewHolder(view);
        if (child instanceof Selectable) {
            return ((Selectable) child).isSelectable();
        }
        return selectedByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Layout position, so it reflects the item's place in the current layout pass rather than
        // pending adapter changes.
        int position = parent.getChildLayoutPosition(view);
        int leftPadding = 0;
        int rightPadding = 0;
        int topPadding = 0;
        int bottomPadding = 0;
        // Only one of the two spacings applies: if the first content item is also the last item,
        // it gets the top spacing only.
        if (position == (hasHeader ? 1 : 0)) {
            topPadding = spacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            bottomPadding = spacing;
        }

        // Position 0 never gets a divider gap. Example with a header, padding 16, spacing 16 and a
        // 2 px divider: position 1 gets top 16 + 16 + 2 = 34, and a middle item gets 16 + 2 = 18.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            topPadding += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect
                        .set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect
                        .set(0, topPadding + divider.getIntrinsicHeight(), 0, bottomPadding);
            } else {
                // Horizontal lists reuse the top and bottom values as left and right: the leading
                // gap goes on the left and the trailing spacing on the right.
                outRect
                    .set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect
                        .set(topPadding + divider.getIntrinsicWidth(), 0, bottomPadding, 0);
            }
        } else{
            // Without a divider only the spacing is applied, and it is zero for middle items.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect
                        .set(leftPadding, topPadding, rightPadding, bottomPadding);
            } else {
                outRect
                        .set(topPadding, leftPadding, bottomPadding, rightPadding);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            // Starts at child index 1, so the first attached child never has a divider drawn
            // before it.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams layoutParams =
                            (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int dividerHeight = divider.getIntrinsicHeight();
                    // The divider sits in the gap above the child's margin box, which
                    // getItemOffsets reserved, and follows its current translation, rounded to the
                    // nearest pixel. Example: top 100, margin 0, divider 2, translation 3.6 gives 102.
                    final int dividerY =
                            child.getTop() - layoutParams.topMargin - dividerHeight
                                    + (int) (child.getTranslationY() + 0.5f);

                    divider.setBounds(left, dividerY, right, dividerY + dividerHeight);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams layoutParams =
                            (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int dividerHeight = divider.getIntrinsicHeight();
                    // Mirrors the vertical case: a strip spanning the parent's padded height,
                    // placed to the left of the child's margin box and following its horizontal
                    // translation.
                    final int dividerX =
                            child.getLeft() - layoutParams.leftMargin - dividerHeight
                                    + (int) (child.getTranslationX() + 0.5f);

                    divider.setBounds(dividerX, top, dividerX + dividerHeight, bottom);
                    divider.draw(c);
                }
            }
        }
    }


    /**
     * Implemented by view holders that decide, item by item, whether a divider precedes them.
     */
    public interface Selectable {
        boolean isSelectable();
    }
}
