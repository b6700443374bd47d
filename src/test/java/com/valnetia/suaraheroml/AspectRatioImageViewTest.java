/*
 * Robolectric tests that measure an AspectRatioImageView holding a drawable of fixed intrinsic
 * size and check the size it settles on. One test sets the width mode alone and expects the height
 * to follow the drawable's ratio. The other sets both modes and gives a reference view plus a
 * width ratio, and expects the view to be held to half of that view's width while keeping the
 * drawable's shape.
 */
package com.valnetia.suaraheroml;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A ShapeDrawable with a set intrinsic size gives the view a known ratio without needing a
     * bitmap.
     */
    private AspectRatioImageView view(AttributeSet attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        view.setImageDrawable(d);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void heightFollowsTheDrawableRatio() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build(), 100, 50);
        // The 100×50 drawable has a 2:1 ratio, so an exact width of 300 should give a height of
        // 150, well inside the 1000 limit.
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothWaysFitsAndCapsAtAFractionOfTheReferenceView() {
        FrameLayout outer = new FrameLayout(activity);
        // The container gets android.R.id.content, so the relativeTo value "@android:id/content"
        // names it as the reference view.
        outer.setId(android.R.id.content);
        outer.setLayoutParams(new ViewGroup.LayoutParams(600, 1000));
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.relativeTo, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build(), 200, 100);
        outer.addView(view);
        // The reference is 600 wide, and 600 × 0.5 gives 300; the 200×100 drawable scaled to 300
        // wide is 150 high.
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
