/*
 * Checks one measuring case of AspectRatioImageView under Robolectric: the view is built from a
 * Robolectric attribute set, holds a 200×100 drawable inside an 800×800 FrameLayout, and is
 * measured with exact 800 px specs.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Its layout attributes reach the measuring rule: fit both ways into half the ancestor's width. */
    @Test
    public void fitsTheDrawableIntoTheShareOfTheAncestorItsAttributesName() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.fill, "width|height")
                        .addAttribute(R.attr.relativeTo, "@android:id/content")
                        .addAttribute(R.attr.widthRatio, "0.5")
                        .build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id matches the relativeTo attribute, so this FrameLayout is the ancestor the view
        // sizes itself against.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(800, 800));
        ancestor.addView(view);

        // The exact 800 px specs would let the view fill the ancestor; the assertions check that
        // the attribute rule wins over them.
        int spec = MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        // Half of 800 gives 400 px across, and the drawable's 200:100 shape then gives 200 px
        // high.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
