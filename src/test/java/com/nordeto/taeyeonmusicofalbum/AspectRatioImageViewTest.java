/*
 * Checks under Robolectric how AspectRatioImageView measures: the aspect attribute picks which
 * side follows the drawable's own proportions, and heightRatio caps the height as a fraction of
 * the ancestor named by targetView. view builds the widget from an attribute set and can give it a
 * 200x100 drawable, which is a 2:1 ratio. measure places it in a 500x500 parent inside a 1000x1000
 * ancestor with id R.id.album, measures it with the given specs and returns "WxH", so each
 * expectation is a single string compare.
 */
package com.nordeto.taeyeonmusicofalbum;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** A view with a 200x100 drawable (or none) that takes its cap from R.id.album. */
    private static ImageView view(String aspect, String heightRatio, boolean drawable) {
        // All three attributes come from a built attribute set, so the constructor parses them as
        // it would when inflated from layout XML.
        ImageView view = new AspectRatioImageView(TestSupport.context(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, aspect)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.targetView, "@id/album")
                .build());
        // Without a drawable there is no intrinsic size to take a ratio from, which the
        // plain-ImageView comparison below relies on.
        if (drawable) {
            ShapeDrawable shape = new ShapeDrawable();
            shape.setIntrinsicWidth(200);
            shape.setIntrinsicHeight(100);
            view.setImageDrawable(shape);
        }
        return view;
    }

    /** Measures the view in a 500x500 parent in a 1000x1000 R.id.album. */
    private static String measure(String aspect, String heightRatio, boolean drawable, int widthSpec, int heightSpec) {
        ImageView view = view(aspect, heightRatio, drawable);
        FrameLayout parent = new FrameLayout(TestSupport.context());
        parent.setLayoutParams(new FrameLayout.LayoutParams(500, 500));
        parent.addView(view);
        FrameLayout ancestor = new FrameLayout(TestSupport.context());
        ancestor.setId(R.id.album);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        ancestor.addView(parent);
        // Measuring only after the tree is built lets the view find its R.id.album ancestor by
        // walking up its parents.
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesItselfFromTheDrawablesAspect() {
        int exactly300 = makeMeasureSpec(300, EXACTLY);
        int atMost800 = makeMeasureSpec(800, AT_MOST);
        // An exact width of 300 with the 2:1 drawable gives a height of 300 / 2 = 150, which fits
        // under the at-most 800.
        assertEquals("300x150", measure("width", "1", true, exactly300, atMost800));
        // Here the height is exact at 300, so the width becomes 300 * 2 = 600, which still fits
        // under 800.
        assertEquals("600x300", measure("height", "1", true, atMost800, exactly300));
        // With both sides adjustable and both exact at 300, the 2:1 ratio gives 300x150.
        assertEquals("300x150", measure("width|height", "1", true, exactly300, exactly300));
        // A tenth of the named ancestor's 1000, not of the parent's 500, caps the height at 100.
        assertEquals("200x100", measure("width|height", "0.1", true, atMost800, atMost800));
        // Without a drawable it measures as an ImageView does.
        ImageView plain = new ImageView(TestSupport.context());
        // A plain ImageView measured with the same specs supplies the expected size.
        plain.measure(exactly300, atMost800);
        assertEquals(plain.getMeasuredWidth() + "x" + plain.getMeasuredHeight(),
                measure("width", "1", false, exactly300, atMost800));
    }

    @Test
    public void targetThatNoAncestorHasCapsNothing() {
        ImageView view = view("width|height", "0.1", true);
        // As the activity's content the view has no ancestor with R.id.album, so heightRatio has
        // nothing to take a tenth of.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, EXACTLY));
        // The exact 300 width is kept and not scaled down by any cap.
        assertEquals(300, view.getMeasuredWidth());
    }
}
