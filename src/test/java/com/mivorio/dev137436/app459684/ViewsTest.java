/*
 * Builds the app's custom views inside a Robolectric activity themed with AppTheme and checks
 * their drawing, layout offsets and lifecycle behaviour. Attributes come from Robolectric
 * attribute sets, so each view is tested both with and without its XML setting. render and list
 * give views fixed sizes so that pixel positions and child tops are predictable, and private
 * fields are read by reflection where no getter exists.
 */
package com.mivorio.dev137436.app459684;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void tintableImageViewAppliesTintAndFollowsState() {
        TintableImageView view = new TintableImageView(activity, attrs(R.attr.tint, "@color/control_tint"));
        // The normal and pressed colours that @color/control_tint is expected to resolve to.
        int normal = 0xFF37474F, pressed = 0xFFFF9800;
        assertEquals(new PorterDuffColorFilter(normal, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(pressed, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(false);
        assertEquals(new PorterDuffColorFilter(normal, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    private static Bitmap render(View view) {
        // Exactly 100 by 100 so that the pixel checks below fall at known places.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimInsetsLayoutsDrawScrimOnlyInsideInsets() {
        // Top inset 10 and bottom inset 20: in a 100-pixel-high render, y=5 lies in the top band,
        // y=85 in the bottom band (80 to 100) and y=50 between them.
        Rect insets = new Rect(0, 10, 0, 20);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attrs(R.attr.insetForeground, "#FF00FF00"));
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attrs(R.attr.insetForeground, "#FF00FF00"));
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, attrs(R.attr.insetForeground, "#FF00FF00"));
        frame.fitSystemWindows(insets);
        linear.fitSystemWindows(insets);
        relative.fitSystemWindows(insets);
        for (ViewGroup layout : new ViewGroup[]{frame, linear, relative}) {
            // Setting an inset foreground must turn drawing on, or the scrim would never be
            // painted.
            assertFalse(layout.willNotDraw());
            Bitmap bitmap = render(layout);
            assertEquals(Color.GREEN, bitmap.getPixel(50, 5));
            assertEquals(Color.GREEN, bitmap.getPixel(50, 85));
            assertEquals(0, bitmap.getPixel(50, 50));
        }

        // Without insetForeground the layout keeps willNotDraw and paints nothing, even over its
        // insets.
        ScrimInsetsFrameLayout plain = new ScrimInsetsFrameLayout(activity, null);
        plain.fitSystemWindows(insets);
        assertTrue(plain.willNotDraw());
        assertEquals(0, render(plain).getPixel(50, 5));
    }

    private static int duration(SlidingPanel panel) throws Exception {
        // duration is private, so it is read through reflection.
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    @Test
    public void slidingPanelTakesDurationFromXml() throws Exception {
        assertEquals(450, duration(new SlidingPanel(activity, attrs(R.attr.slideDuration, "450"))));
        // 300 is the value used when the attribute is absent.
        assertEquals(300, duration(new SlidingPanel(activity, null)));
    }

    /**
     * Only the item at adapter position 2 reports itself as selectable.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isSelectable() {
            return getAdapterPosition() == 2;
        }
    }

    /**
     * Items are 100 by 10 in a 100 by 500 list, so every item fits and is laid out as a child.
     */
    private RecyclerView list(int count) {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(activity);
                item.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                return new Holder(item);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return count;
            }
        });
        recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 500);
        return recycler;
    }

    @Test
    public void dividerDecorationOffsetsFirstLastAndDividedItems() throws Exception {
        RecyclerView recycler = list(5);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        android.content.res.TypedArray style = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int divider = style.getDrawable(0).getIntrinsicHeight();
        style.recycle();
        Rect out = new Rect();

        // Expected offsets: none on the first item, material padding above ordinary items, padding
        // plus the theme's listDivider height above the selectable item, and padding below the
        // last item; item 3 is not checked.
        decoration.getItemOffsets(out, recycler.getChildAt(0), recycler, null);
        assertEquals(new Rect(0, 0, 0, 0), out);
        decoration.getItemOffsets(out, recycler.getChildAt(1), recycler, null);
        assertEquals(new Rect(0, padding, 0, 0), out);
        decoration.getItemOffsets(out, recycler.getChildAt(2), recycler, null);
        assertEquals(new Rect(0, padding + divider, 0, 0), out);
        decoration.getItemOffsets(out, recycler.getChildAt(4), recycler, null);
        assertEquals(new Rect(0, 0, 0, padding), out);

        // the divider is drawn in the gap reserved above the item that asks for it
        recycler.addItemDecoration(decoration);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 500);
        // onDraw receives a null state here, as getItemOffsets did above.
        decoration.onDraw(new Canvas(Bitmap.createBitmap(100, 500, Bitmap.Config.ARGB_8888)), recycler, null);
        // divider is private; its bounds after drawing are those set for the selectable item, the
        // only one that gets a divider.
        Field drawn = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        drawn.setAccessible(true);
        int top = recycler.getChildAt(2).getTop();
        // The divider spans the full width and sits in the divider-high band just above item 2's
        // top.
        assertEquals(new Rect(0, top - divider, 100, top), ((android.graphics.drawable.Drawable) drawn.get(decoration)).getBounds());

        try {
            // 7 is neither HORIZONTAL nor VERTICAL, so the constructor must reject it.
            new SelectiveDividerItemDecoration(activity, null, 7);
            fail("bad orientation accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenDetached() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Borrows the adapter from a throwaway list so the recycler has items to hold.
        recycler.setAdapter(list(3).getAdapter());
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        // Removing the view from an attached parent detaches it from the window, which must clear
        // its adapter.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void scrollingTextViewKeepsReportingFocus() {
        ScrollingTextView text = new ScrollingTextView(activity);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(text);
        // Losing window focus and then clearing focus still leaves isFocused true.
        text.onWindowFocusChanged(false);
        text.clearFocus();
        assertTrue(text.isFocused());
    }
}
