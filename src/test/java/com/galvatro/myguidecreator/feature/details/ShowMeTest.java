/*
 * Checks the guide detail screen that the list's "Show Me" opens, from its title and four media
 * tabs down to requests still in flight when it closes. Each test signs in through SignedInHost,
 * hides the floating icon, and then builds MGGuideDetailActivity with an intent carrying the tour
 * id and title. page() waits until the tabs exist and the chosen fragment has a view; only after
 * that are the views read. Robolectric has no PDF engine, so PdfDevice takes its place for every
 * test. It lets the PDF tab render from the bytes that the server sends.
 */
package com.galvatro.myguidecreator.feature.details;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvatro.myguidecreator.FloatingViewService;
import com.galvatro.myguidecreator.R;
import com.galvatro.myguidecreator.SignedInHost;
import com.galvatro.myguidecreator.example.HostDevice;
import com.galvatro.myguidecreator.feature.details.activity.MGGuideDetailActivity;
import com.galvatro.myguidecreator.feature.details.adapter.GuideDetailTabAdapter;
import com.galvatro.myguidecreator.feature.details.fragment.VideoFragment;
import com.galvatro.myguidecreator.restapi.model.TourDeleteBody;
import com.galvatro.myguidecreator.restapi.model.TourPostBody;
import com.galvatro.myguidecreator.util.AppSessionManager;
import com.galvatro.myguidecreator.util.MyGuideApplication;
import com.google.gson.JsonObject;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShowMeTest.PdfDevice.class)
public class ShowMeTest {
    /**
     * The screen built by the last show() or by the lifecycle test; the tab and page helpers read
     * from it.
     */
    private MGGuideDetailActivity screen;

    /**
     * SignedInHost.start() sets up the SDK and session again, so calling show twice in one test
     * (as the failure test does) begins each time from a fresh sign-in.
     */
    private void show(int tourId) throws Exception {
        SignedInHost.start();
        FloatingViewService.getServiceObject().hideView(); // as the icon's tap that opened the list
        screen = Robolectric.buildActivity(MGGuideDetailActivity.class, intentFor(tourId)).setup().get();
    }

    /**
     * The screen reads the tour from "tour_id" and the action bar title from "tour_title", so the
     * title here is what the first test expects to see.
     */
    private static Intent intentFor(int tourId) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(app, MGGuideDetailActivity.class).putExtra("tour_id", tourId)
                .putExtra("tour_title", "Create an invoice");
    }

    private TabLayout tabs() {
        return screen.findViewById(R.id.tab_layout);
    }

    private GuideDetailTabAdapter adapter() {
        return (GuideDetailTabAdapter) ((ViewPager) screen.findViewById(R.id.masterViewPager)).getAdapter();
    }

    /**
     * Tabs appear only after the guide request has been answered, so this waits for all four
     * before asking the adapter for a fragment, and then waits again for that fragment's view to
     * be inflated.
     */
    private View page(int tab) throws InterruptedException {
        HostDevice.idleUntil(() -> tabs().getTabCount() == 4);
        Fragment fragment = adapter().getItem(tab);
        HostDevice.idleUntil(() -> fragment.getView() != null);
        return fragment.getView();
    }

    /**
     * Builds the exact link the screen should play: the server's base URL, then "files/", the file
     * name, and the signed-in user's cdnSignature appended as it is. A session with no user fails
     * here, so call it only after show().
     */
    private static String file(String name) throws Exception {
        return HostDevice.start().url() + "files/" + name
                + new AppSessionManager(RuntimeEnvironment.getApplication()).getUser().cdnSignature;
    }

    @Test
    public void showMeTitlesTheGuideWithFourTabsAndKeepsTheIconHidden() throws Exception {
        show(101);
        page(0);
        assertEquals("Create an invoice", screen.getSupportActionBar().getTitle());
        String[] names = {"Video", "Slideshow", "GIF", "PDF"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], tabs().getTabAt(i).getText());
            assertNotNull(tabs().getTabAt(i).getIcon());
        }
        View icon = ReflectionHelpers.getField(FloatingViewService.getServiceObject(), "mFloatingView");
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void videoTabPlaysTheSignedVideoWithSpinnerAndBarFollowingControls() throws Exception {
        show(101);
        View view = page(0);
        PlayerView playerView = view.findViewById(R.id.videoFullScreenPlayer);
        // Passing only if the player got the signed link shows that the screen adds the user's
        // signature to the media file name.
        assertEquals(Uri.parse(file("intro.mp4")), playerView.getPlayer().getCurrentMediaItem().playbackProperties.uri);
        VideoFragment video = (VideoFragment) adapter().getItem(0);
        // The player's callbacks are called directly, so the spinner's rule is tested without any
        // real buffering: visible while buffering, gone once ready.
        video.onPlayerStateChanged(true, Player.STATE_BUFFERING);
        assertEquals(View.VISIBLE, view.findViewById(R.id.spinnerVideoDetails).getVisibility());
        video.onPlayerStateChanged(true, Player.STATE_READY);
        assertEquals(View.GONE, view.findViewById(R.id.spinnerVideoDetails).getVisibility());
        // Hiding the tab pauses playback and showing it again resumes it; this is how swiping away
        // from the video tab stops the sound.
        video.setUserVisibleHint(false);
        assertFalse(playerView.getPlayer().getPlayWhenReady());
        video.setUserVisibleHint(true);
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        // The action bar follows the player controls, and it only changes after the main looper
        // has run, which is why each toggle idles for a second before the check.
        playerView.hideController();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(screen.getSupportActionBar().isShowing());
        playerView.showController();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(screen.getSupportActionBar().isShowing());
    }

    @Test
    public void slideshowShowsEachStepScreenshotWithTitleAndCounter() throws Exception {
        show(101);
        View view = page(1);
        ViewPager steps = view.findViewById(R.id.imageViewPager);
        // Moves through the three steps without animation. The wait needs more than one child
        // because the pager also keeps a neighbouring page, and every child must have its
        // screenshot before the sizes can be checked.
        for (int i = 0; i < 3; i++) {
            steps.setCurrentItem(i, false);
            HostDevice.idleUntil(() -> {
                for (int c = 0; c < steps.getChildCount(); c++) {
                    if (((ImageView) steps.getChildAt(c)).getDrawable() == null) return false;
                }
                return steps.getChildCount() > 1;
            });
            for (int c = 0; c < steps.getChildCount(); c++) {
                // Every loaded page must be 320 by 470, and that includes the neighbour page as
                // well as the current one.
                Bitmap shot = ((BitmapDrawable) ((ImageView) steps.getChildAt(c)).getDrawable()).getBitmap();
                assertEquals(320, shot.getWidth());
                assertEquals(470, shot.getHeight());
            }
        }
        // The loop ends on index 2, so the counter shows step 3 of 3 and the title is that last
        // step's title.
        assertEquals("Save", ((TextView) view.findViewById(R.id.step_title)).getText().toString());
        assertEquals("3", ((TextView) view.findViewById(R.id.step_current_count)).getText().toString());
        assertEquals("3", ((TextView) view.findViewById(R.id.step_total_count)).getText().toString());
    }

    @Test
    public void gifTabShowsTheAnimatedGif() throws Exception {
        show(101);
        ImageView gif = page(2).findViewById(R.id.gif_image);
        HostDevice.idleUntil(() -> gif.getDrawable() != null);
        // An AnimatedImageDrawable shows the GIF was decoded as an animation and not as a still
        // bitmap; the 64 checks that it is the file the server serves.
        assertTrue(gif.getDrawable() instanceof AnimatedImageDrawable);
        assertEquals(64, gif.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void pdfTabShowsEachPageOnWhite() throws Exception {
        show(101);
        LinearLayout pages = page(3).findViewById(R.id.pdf_pages);
        HostDevice.idleUntil(() -> pages.getChildCount() > 0);
        // The two views come from the two page objects in the served PDF, which PdfDevice counts.
        assertEquals(2, pages.getChildCount());
        for (int c = 0; c < 2; c++) {
            // PdfDevice.renderPage draws nothing, so the white centre pixel shows that the screen
            // itself fills each page bitmap with white.
            Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(c)).getDrawable()).getBitmap();
            assertEquals(Color.WHITE, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
        }
    }

    @Test
    public void guideWithoutMediaOrFailedRequestToastsAndShowsNoTabs() throws Exception {
        show(105);
        // Tour 105 has no media and gives the "No data found" toast. Tour 999999 is then shown in
        // the same test and gives the general error toast; neither one adds a tab.
        HostDevice.idleUntil(() -> "No data found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, tabs().getTabCount());
        show(999999);
        HostDevice.idleUntil(() -> "Something went Wrong Please try again later!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, tabs().getTabCount());
    }

    @Test
    public void guideWithMediaButNoVideoOrStepsStillShowsItsTabs() throws Exception {
        // Creates a real tour through the API and then edits the server's own record of it. The
        // edit adds GIF and PDF media but no video and no steps.
        SignedInHost.start();
        TourPostBody post = new TourPostBody();
        post.tour_title = "Guide without video or steps";
        TourDeleteBody delete = new TourDeleteBody();
        // The delete body holds the id as a string, and it is filled in before the try so that the
        // finally can always remove the tour.
        delete.tour_id = String.valueOf(MyGuideApplication.mCloud.postTour(post).toBlocking().value().data.tour.tour_id);
        JsonObject media = new JsonObject();
        media.addProperty("gify", "intro.gif");
        media.addProperty("pdf", "guide.pdf");
        // The JsonObject in the server's list is changed in place, so the media shows up in the
        // next detail answer for this tour.
        ReflectionHelpers.<List<JsonObject>>getField(HostDevice.start(), "tours").stream()
                .filter(t -> delete.tour_id.equals(t.get("tour_id").getAsString())).findFirst().get().add("media_files", media);
        try {
            show(Integer.parseInt(delete.tour_id));
            // With no video the player is still made but has no media item, and the slideshow
            // counts 0 steps instead of failing.
            assertNull(((PlayerView) page(0).findViewById(R.id.videoFullScreenPlayer)).getPlayer().getCurrentMediaItem());
            assertEquals("0", ((TextView) page(1).findViewById(R.id.step_total_count)).getText().toString());
        } finally {
            MyGuideApplication.mCloud.postTourDelete(delete).toBlocking().value();
        }
    }

    @Test
    public void guideRequestWaitsForTheScreenAndEndsWithIt() throws Exception {
        // Runs only create() and lets the guide answer arrive before start(). This checks that an
        // answer which comes before the later lifecycle steps is still handled once the screen
        // resumes.
        SignedInHost.start();
        ActivityController<MGGuideDetailActivity> created = Robolectric.buildActivity(MGGuideDetailActivity.class, intentFor(101)).create();
        SignedInHost.settle();
        screen = created.start().postCreate(null).resume().visible().get();
        page(0);
        // A recreated screen has to load and show its tabs again, just like the first one.
        screen = created.recreate().get();
        page(0);
        // Holding the server's lock delays its answer until this screen is destroyed. The settle
        // that follows delivers that late answer; the test passes if handling it after the screen
        // is gone throws nothing.
        synchronized (HostDevice.start()) { // the stand-in answers once the screen has closed
            Robolectric.buildActivity(MGGuideDetailActivity.class, intentFor(101)).setup().pause().stop().destroy();
        }
        SignedInHost.settle();
    }

    /** The device's PDF engine (pdfium), missing under Robolectric: page count from the bytes. */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class PdfDevice {
        /**
         * The page count from the last create(). getNumPages returns it, and it stays 0 until a
         * document has been opened.
         */
        private int pages;

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            // ISO-8859-1 turns each byte into one char, so the binary parts of the PDF can never
            // fail to decode and the markers are still found.
            String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            // The word boundary counts "/Type /Page" but not "/Type /Pages". For example, two page
            // objects and one pages object split into 3 pieces, which gives 2 pages. The limit of
            // -1 keeps trailing empty pieces, so a marker at the very end is still counted.
            pages = pdf.split("/Type /Page\\b", -1).length - 1;
        }

        @Implementation
        protected int getNumPages() {
            return pages;
        }

        @Implementation
        protected int getPageWidth(int page) {
            // Every page reports US Letter size in points, 612 by 792, whatever the file says.
            return 612;
        }

        @Implementation
        protected int getPageHeight(int page) {
            return 792;
        }

        @Implementation
        protected void retainPage(int page) {
        }

        @Implementation
        protected void releasePage(int page) {
        }

        /**
         * Draws nothing, which leaves the bitmap exactly as the screen handed it over.
         */
        @Implementation
        protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean print) {
        }
    }
}
