package com.galvatro.myguidecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.galvatro.myguidecreator.ScreenShotUtil.ImageTransmogrifier;
import com.galvatro.myguidecreator.util.MyWindowCallBacks;
import com.galvatro.myguidecreator.util.popuptooltip.Tooltip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InlineModeTest {

    private static MotionEvent touch(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void touchInsideHighlightIsReportedOnlyWhileGuideRuns() {
        final List<MotionEvent> passedOn = new ArrayList<>();
        Window.Callback original = (Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("dispatchTouchEvent")) {
                        passedOn.add((MotionEvent) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
        List<MotionEvent> reported = new ArrayList<>();
        MyWindowCallBacks callBacks = new MyWindowCallBacks(original, null, new Point(10, 20),
                new Point(110, 70), reported::add);
        callBacks.setFinishGuide(false);

        MotionEvent inside = touch(60, 65);
        assertEquals(true, callBacks.dispatchTouchEvent(inside));
        callBacks.dispatchTouchEvent(touch(60, 80));
        callBacks.dispatchTouchEvent(touch(5, 40));
        assertEquals(1, reported.size());
        assertSame(inside, reported.get(0));

        callBacks.setFinishGuide(true);
        callBacks.dispatchTouchEvent(touch(60, 40));
        assertEquals(1, reported.size());
        assertEquals(4, passedOn.size());
    }

    /** Anchor 100x50 by LayoutParams only (not laid out); content 80x40, tip 20x10, 400x400. */
    private static Tooltip tooltip(int anchorX, int anchorY, int position, boolean autoAdjust,
                                   boolean cancelable, FrameLayout container) {
        Context context = RuntimeEnvironment.getApplication();
        View anchor = new View(context);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
        anchor.setX(anchorX);
        anchor.setY(anchorY);
        View content = new View(context);
        content.setLayoutParams(new ViewGroup.LayoutParams(80, 40));
        Tooltip tooltip = new Tooltip.Builder(context).anchor(anchor, position).content(content)
                .into(container).autoAdjust(autoAdjust).cancelable(cancelable)
                .withTip(new Tooltip.Tip(20, 10, Color.RED)).show();
        container.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 400, 400);
        return tooltip;
    }

    private static void assertAt(int x, int y, Tooltip tooltip) {
        assertEquals(new Point(x, y), new Point((int) tooltip.getX(), (int) tooltip.getY()));
    }

    @Test
    public void tooltipSitsOnTheAskedSideAndAutoAdjustKeepsItInside() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        assertAt(50, 155, tooltip(150, 150, 0, false, false, container));  // left, 100x40
        assertAt(160, 100, tooltip(150, 150, 1, false, false, container)); // above, 80x50
        assertAt(250, 155, tooltip(150, 150, 2, false, false, container)); // right
        assertAt(160, 200, tooltip(150, 150, 3, false, false, container)); // below
        // No room above: flipped below. No room below: flipped above.
        assertAt(160, 60, tooltip(150, 10, 1, true, false, container));
        assertAt(160, 320, tooltip(150, 370, 3, true, false, container));
        // No room on the left: flipped right; none on the right: flipped left.
        assertAt(100, 155, tooltip(0, 150, 0, true, false, container));
        assertAt(200, 155, tooltip(300, 150, 2, true, false, container));
        // Above fits, but the centred x would stick out on the right: clamped.
        assertAt(320, 100, tooltip(330, 150, 1, true, false, container));
        assertAt(340, 100, tooltip(330, 150, 1, false, false, container));
    }

    @Test
    public void tipIsDrawnBetweenContentAndAnchor() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        Bitmap above = Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888);
        tooltip(150, 150, 1, false, false, container).draw(new Canvas(above));
        assertEquals(Color.RED, above.getPixel(40, 42));
        assertEquals(0, above.getPixel(40, 8));
        Bitmap below = Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888);
        tooltip(150, 150, 3, false, false, container).draw(new Canvas(below));
        assertEquals(Color.RED, below.getPixel(40, 8));
        assertEquals(0, below.getPixel(40, 42));
    }

    @Test
    public void onlyACancelableTooltipGoesAwayOnTap() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        Tooltip kept = tooltip(150, 150, 1, true, false, container);
        kept.performClick();
        assertSame(container, kept.getParent());
        Tooltip cancelable = tooltip(150, 150, 1, true, true, container);
        cancelable.performClick();
        assertNull(cancelable.getParent());
    }

    public static class CapturingService extends OverlayViewService {
        final List<byte[]> frames = new ArrayList<>();

        @Override
        public void processImage(byte[] png) {
            frames.add(png);
        }
    }

    @Test
    public void surfaceFrameArrivesAsPngOfTheDisplaySize() {
        CapturingService svc = Robolectric.buildService(CapturingService.class).create().get();
        ImageTransmogrifier it = new ImageTransmogrifier(svc);
        Point size = new Point();
        svc.getWindowManager().getDefaultDisplay().getRealSize(size);

        Canvas canvas = it.getSurface().lockHardwareCanvas();
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(size.x / 2, 0, size.x, size.y, blue);
        it.getSurface().unlockCanvasAndPost(canvas);
        shadowOf(svc.getHandler().getLooper()).idle();

        assertEquals(1, svc.frames.size());
        byte[] png = svc.frames.get(0);
        assertEquals(0x89, png[0] & 0xff);
        assertEquals('P', png[1]);
        Bitmap frame = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(new Point(it.getWidth(), it.getHeight()), size);
        assertEquals(size, new Point(frame.getWidth(), frame.getHeight()));
        assertEquals(Color.RED, frame.getPixel(0, size.y - 1));
        assertEquals(Color.BLUE, frame.getPixel(size.x - 1, 0));
        assertEquals(Color.BLUE, frame.getPixel(size.x / 2, size.y - 1));
        assertEquals(Color.RED, frame.getPixel(size.x / 2 - 1, 0));
        it.close();
    }
}
