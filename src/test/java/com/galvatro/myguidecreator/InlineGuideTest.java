/*
 * Robolectric tests of guide steps shown over a host screen. The floating icon's tap opens a guide
 * list, a guide is chosen through the dialog's second item and a screen-capture request is
 * answered. An OverlayViewService then reads mirrored frames and places a highlight, a dimming
 * overlay and step text. The two shadows turn the capture into a virtual display whose Surface is
 * kept in a static field; show() draws a host bitmap into that surface and runs the service's
 * looper so it handles the frame. That surface is set only once the service calls
 * createVirtualDisplay, so the tests that use show() first idle the service's looper for a second.
 */
package com.galvatro.myguidecreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galvatro.myguidecreator.example.ExampleActivity;
import com.galvatro.myguidecreator.example.HostDevice;
import com.galvatro.myguidecreator.feature.home.view.MGHomeDialogActivity;
import com.galvatro.myguidecreator.restapi.model.TourDeleteBody;
import com.galvatro.myguidecreator.restapi.model.TourPostBody;
import com.galvatro.myguidecreator.restapi.model.TourPublishBody;
import com.galvatro.myguidecreator.util.AppSessionManager;
import com.galvatro.myguidecreator.util.MGMediaPlayer;
import com.galvatro.myguidecreator.util.MyGuideApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InlineGuideTest.ShadowProjectionManager.class, InlineGuideTest.ShadowProjection.class})
public class InlineGuideTest {

    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Builds a MediaProjection through its constructor with a null IMediaProjection,
            // ignoring the result code and data, so whatever result arrives yields a projection
            // handled by ShadowProjection.
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(IMediaProjection.class, null));
        }
    }

    /** The screen mirror: a real virtual display; the test draws the screen into its surface. */
    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        static Surface surface;

        /**
         * Empty bodies replace the real constructor, registerCallback and stop, so none of their
         * framework work runs for this projection.
         */
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager manager) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int w, int h, int dpi, int flags,
                                                      Surface s, VirtualDisplay.Callback c, Handler handler) {
            // Kept so show() can draw into the surface the service handed over; the real virtual
            // display gets the same surface, with the callback and handler dropped.
            surface = s;
            return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                    .createVirtualDisplay(name, w, h, dpi, s, flags);
        }

        @Implementation
        protected void registerCallback(MediaProjection.Callback c, Handler handler) {
        }

        @Implementation
        protected void stop() {
        }
    }

    private static View find(View v, String text) {
        // Depth-first; returns the first TextView whose text matches exactly, or null.
        // contentEquals compares characters, so styled text matches too.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the list as the floating icon's tap does. */
    private static ActivityController<MGHomeDialogActivity> openList(Activity host) {
        // Down then up at the same point on the icon's root container counts as a tap; the host
        // starts the list for a result, and that intent builds the list activity.
        View root = ReflectionHelpers.<View>getField(FloatingViewService.getServiceObject(), "mFloatingView")
                .findViewById(R.id.root_container);
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MGHomeDialogActivity.class, started).setup();
    }

    private static void chooseInlineMode(Activity list, String title) throws Exception {
        View decor = list.getWindow().getDecorView();
        // The title is awaited because the list may not show it at once; index 1 is the dialog
        // entry this helper uses for inline mode.
        HostDevice.idleUntil(() -> find(decor, title) != null);
        find(decor, title).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }

    private static void answerCapture(Activity list, int resultCode) throws Exception {
        // Waits for the list to start the capture request for a result, then feeds that request
        // back with the given code and an empty Intent, which the shadow manager ignores.
        HostDevice.idleUntil(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, resultCode, new Intent());
    }

    private static Bitmap screenOf(Activity host) {
        View decor = host.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /** One frame of the mirrored screen, handed to the service by its capture thread. */
    private static void show(Bitmap screen) {
        // White first, so any part of the surface the bitmap leaves uncovered is a plain
        // background.
        Canvas canvas = ShadowProjection.surface.lockHardwareCanvas();
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(screen, 0, 0, null);
        ShadowProjection.surface.unlockCanvasAndPost(canvas);
        shadowOf(OverlayViewService.getServiceObject().getHandler().getLooper()).idle();
    }

    private static void tap(Activity host, int x, int y) {
        // Sent through the window's callback, so a callback put in front of the host receives the
        // touch first; the first test ends by checking that the host is the callback again.
        host.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        host.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Rect frameOf(View v) {
        // Uses LayoutParams sizes rather than measured ones, so a highlight can be checked without
        // a layout pass.
        int x = (int) v.getX(), y = (int) v.getY();
        return new Rect(x, y, x + v.getLayoutParams().width, y + v.getLayoutParams().height);
    }

    @Before
    public void audioPlays() {
        // Every media source reports 1000 ms with no preparation delay, so step audio can prepare
        // and play; the static player is cleared so the assertions see the one this test creates.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MGMediaPlayer.mediaPlayer = null;
    }

    @Test
    public void inlineModeHighlightsEachStepUntilTheGuideEnds() throws Exception {
        ExampleActivity host = SignedInHost.start();
        ActivityController<MGHomeDialogActivity> list = openList(host);
        chooseInlineMode(list.get(), "Create an invoice");
        answerCapture(list.get(), Activity.RESULT_OK);
        // The list closes and the host screen comes back.
        list.pause();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host);
        list.stop().destroy();
        HostDevice.createStartedServices();
        OverlayViewService service = OverlayViewService.getServiceObject();
        // The expected audio source is the first step's audio with the signed-in user's
        // cdnSignature appended.
        String audio = service.mTourSteps.get(0).step_audio + new AppSessionManager(host).getUser().cdnSignature;
        // A second on the service's looper before the first frame, so the projection surface
        // exists for show().
        shadowOf(service.getHandler().getLooper()).idleFor(Duration.ofSeconds(1));

        Bitmap screen = screenOf(host);
        // Each place is a highlight's top-left in screen coordinates; the overlay sits below the
        // status bar, so its expected top is y minus statusBarHeight, while taps use screen y.
        int[][] places = {{24, 122}, {168, 122}, {24, 250}};
        String[] texts = {"Tap Invoices to open the list", "Tap New to start an invoice", "Tap Save when you are done"};
        for (int step = 0; step < 3; step++) {
            show(screen);
            HostDevice.idleUntil(() -> service.frameLayout.findViewById(8) != null);
            int x = places[step][0], y = places[step][1], top = y - service.statusBarHeight;
            // View id 8 is the 128x88 highlight; child 1 of frameLayout must contain the step's
            // text.
            assertEquals(new Rect(x, top, x + 128, top + 88), frameOf(service.frameLayout.findViewById(8)));
            assertTrue(find(service.frameLayout.getChildAt(1), texts[step]) != null);
            if (step == 0) {
                // On the first step the dimming background is drawn into a 320x470 bitmap: it is
                // clear at the highlight's centre (x+64, top+44) and black at (300,400) outside
                // it, and the overlay is at half alpha.
                Bitmap dim = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
                service.mImageOverlay.getBackground().draw(new Canvas(dim));
                assertEquals(0.5f, service.mImageOverlay.getAlpha(), 0);
                assertEquals(Color.TRANSPARENT, dim.getPixel(x + 64, top + 44));
                assertEquals(Color.BLACK, dim.getPixel(300, 400));
                assertEquals(DataSource.toDataSource(audio), shadowOf(MGMediaPlayer.mediaPlayer).getDataSource());
                assertTrue(MGMediaPlayer.mediaPlayer.isPlaying());
                // A tap outside the highlight must leave the guide on step 0.
                tap(host, 300, 400);
                assertEquals(0, service.stepIndex);
            }
            // Tapping the highlight's centre advances the step; the third tap ends the guide, so
            // no index is checked after it.
            tap(host, x + 64, y + 44);
            if (step < 2) assertEquals(step + 1, service.stepIndex);
        }
        // The host's own record of the three taps shows the touches reached its views; afterwards
        // the service has stopped itself and the host is the window callback again.
        assertEquals("Invoices New Save ", ReflectionHelpers.getField(host, "taps").toString());
        assertEquals("Guide finish", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertSame(host, host.getWindow().getCallback());
    }

    @Test
    public void deniedCaptureOrAGuideWithoutStepsStartsNothing() throws Exception {
        ExampleActivity host = SignedInHost.start();
        // A published tour with no steps is created on the server for the second half of the test
        // and deleted at its end.
        TourPostBody tour = new TourPostBody();
        tour.tour_title = "Inline guide without steps";
        TourPublishBody publish = new TourPublishBody();
        publish.tour_id = MyGuideApplication.mCloud.postTour(tour).toBlocking().value().data.tour.tour_id;
        MyGuideApplication.mCloud.postTourPublish(publish).toBlocking().value();
        ActivityController<MGHomeDialogActivity> list = openList(host);
        chooseInlineMode(list.get(), "Create an invoice");
        answerCapture(list.get(), Activity.RESULT_CANCELED);
        // A canceled capture must start no service; the same list is then reused to choose the
        // stepless guide, which only shows a toast.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        chooseInlineMode(list.get(), "Inline guide without steps");
        HostDevice.idleUntil(() -> "No data found".equals(ShadowToast.getTextOfLatestToast()));
        TourDeleteBody delete = new TourDeleteBody();
        delete.tour_id = String.valueOf(publish.tour_id);
        MyGuideApplication.mCloud.postTourDelete(delete).toBlocking().value();
    }

    @Test
    public void answersAreScaledToTheDisplayAndNoMatchDrawsNothing() throws Exception {
        ExampleActivity host = SignedInHost.start();
        Bitmap screen = screenOf(host);
        // Starts the service directly with a granted result code, an empty result intent and tour
        // 101's details, without going through the list.
        Intent start = new Intent(host, OverlayViewService.class).putExtra("resultCode", Activity.RESULT_OK)
                .putExtra("resultIntent", new Intent()).putExtra("tourApiResponse",
                        MyGuideApplication.mCloud.getTourDetailInfo("101").toBlocking().value().data.tour);
        OverlayViewService service = Robolectric.buildService(OverlayViewService.class, start)
                .create().startCommand(0, 1).get();
        // The mirror's frames are twice the display's size.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(640);
        display.setRealHeight(940);
        shadowOf(service.getHandler().getLooper()).idleFor(Duration.ofSeconds(1));

        // A 1x1 frame matches nothing: the test waits for one processing pass to start and end,
        // then expects no overlay children.
        show(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        HostDevice.idleUntil(() -> service.isProcessing);
        HostDevice.idleUntil(() -> !service.isProcessing);
        assertEquals(0, service.frameLayout.getChildCount());
        // The next frame only replaces mOldBitmap; the highlight is awaited after the same screen
        // arrives a second time.
        Bitmap blank = service.mOldBitmap;
        show(screen);
        HostDevice.idleUntil(() -> service.mOldBitmap != blank);
        show(screen);
        HostDevice.idleUntil(() -> service.frameLayout.findViewById(8) != null);
        // The expected values are half of the first test's first step (24,122 and 128x88 become
        // 12,61 and 64x44), the ratio of frame to display.
        int top = 61 - service.statusBarHeight;
        assertEquals(new Rect(12, top, 12 + 64, top + 44), frameOf(service.frameLayout.findViewById(8)));
    }
}
