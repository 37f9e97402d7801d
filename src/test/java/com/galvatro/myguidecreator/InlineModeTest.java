/*
 * Checks Tooltip placement and tip drawing by building each tooltip in a fresh 400x400
 * FrameLayout, then measuring and laying out that container so onLayout sets the tooltip's X and
 * Y. The anchor is never laid out, so only its LayoutParams size and its setX/setY position reach
 * anchorRect.
 */
package com.galvatro.myguidecreator;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvatro.myguidecreator.util.popuptooltip.Tooltip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InlineModeTest {

    /** Anchor 100x50 by LayoutParams only (not laid out); content 80x40, tip 20x10, 400x400. */
    private static Tooltip tooltip(int anchorX, int anchorY, int position, boolean autoAdjust) {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(context);
        View anchor = new View(context);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
        anchor.setX(anchorX);
        anchor.setY(anchorY);
        View content = new View(context);
        content.setLayoutParams(new ViewGroup.LayoutParams(80, 40));
        Tooltip tooltip = new Tooltip.Builder(context).anchor(anchor, position).content(content)
                .into(container).autoAdjust(autoAdjust)
                .withTip(new Tooltip.Tip(20, 10, Color.RED)).show();
        container.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 400, 400);
        return tooltip;
    }

    private static void assertAt(int x, int y, Tooltip tooltip) {
        // getX and getY are truncated to int and compared as one point, so a failure shows both
        // coordinates.
        assertEquals(new Point(x, y), new Point((int) tooltip.getX(), (int) tooltip.getY()));
    }

    @Test
    public void tooltipSitsOnTheAskedSideAndAutoAdjustKeepsItInside() {
        // Anchor at (150,150) with centre (200,175): left gives x 150-100 and y 175-20; above
        // gives x 200-40 and y 150-50; right starts at the anchor's right edge 250, below at its
        // bottom 200.
        assertAt(50, 155, tooltip(150, 150, 0, false));  // left, 100x40
        assertAt(160, 100, tooltip(150, 150, 1, false)); // above, 80x50
        assertAt(250, 155, tooltip(150, 150, 2, false)); // right
        assertAt(160, 200, tooltip(150, 150, 3, false)); // below
        // No room above: flipped below. No room below: flipped above.
        assertAt(160, 60, tooltip(150, 10, 1, true));
        assertAt(160, 320, tooltip(150, 370, 3, true));
        // No room on the left: flipped right; none on the right: flipped left.
        assertAt(100, 155, tooltip(0, 150, 0, true));
        assertAt(200, 155, tooltip(300, 150, 2, true));
        // Above fits, but the centred x would stick out on the right: clamped.
        assertAt(320, 100, tooltip(330, 150, 1, true));
        assertAt(340, 100, tooltip(330, 150, 1, false));
    }

    @Test
    public void tipIsDrawnBetweenContentAndAnchor() {
        Bitmap above = Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888);
        tooltip(150, 150, 1, false).draw(new Canvas(above));
        // Above, the tip fills y 40..50 below the content and points down at x 40; below, it fills
        // y 0..10. The content View has no background, so its area stays transparent.
        assertEquals(Color.RED, above.getPixel(40, 42));
        assertEquals(0, above.getPixel(40, 8));
        Bitmap below = Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888);
        tooltip(150, 150, 3, false).draw(new Canvas(below));
        assertEquals(Color.RED, below.getPixel(40, 8));
        assertEquals(0, below.getPixel(40, 42));
    }
}
