/*
 * Tests the guide list that a tap on the floating icon opens, run against the local server that
 * HostDevice starts. open() sends a touch to the icon, then builds the activity the icon started
 * from the recorded intent. titles() binds every adapter position to read the current rows, and
 * row() scrolls a row into view so its views can be checked or clicked. Tests that create, delete
 * or change tours on the server undo those changes in finally blocks. The shared SEED titles
 * therefore stay the same for the next test.
 */
package com.galvatro.myguidecreator.feature.guides;

import static org.junit.Assert.*;
import static com.galvatro.myguidecreator.example.HostDevice.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvatro.myguidecreator.FloatingViewService;
import com.galvatro.myguidecreator.R;
import com.galvatro.myguidecreator.SignedInHost;
import com.galvatro.myguidecreator.example.HostDevice;
import com.galvatro.myguidecreator.feature.details.activity.MGGuideDetailActivity;
import com.galvatro.myguidecreator.feature.guides.adapter.GuideAdapter;
import com.galvatro.myguidecreator.feature.home.view.MGHomeDialogActivity;
import com.galvatro.myguidecreator.restapi.api.GuidemeCloudImpl;
import com.galvatro.myguidecreator.restapi.model.TourDeleteBody;
import com.galvatro.myguidecreator.restapi.model.TourListItem;
import com.galvatro.myguidecreator.restapi.model.TourPostBody;
import com.galvatro.myguidecreator.restapi.model.TourPublishBody;
import com.galvatro.myguidecreator.util.MyGuideApplication;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GuideListTest {
    /**
     * The four seeded published titles. Their alphabetical order is also their order here, so
     * sorting checks can include them; INVOICE and REPORT are the two that the row tests act on.
     */
    private static final List<String> SEED = Arrays.asList("Change your password", "Create an invoice",
            "Export the monthly report", "Send a payment reminder");
    private static final String INVOICE = SEED.get(1), REPORT = SEED.get(2);
    private ActivityController<MGHomeDialogActivity> screen;
    private MGHomeDialogActivity activity;
    private RecyclerView list;

    /**
     * Sends a down and an up at (5, 5) on the icon's root container, which counts as a tap. The
     * icon starts the list activity through the application, and this builds the activity from
     * that recorded intent.
     */
    private void open() {
        View icon = ((View) ReflectionHelpers.getField(FloatingViewService.getServiceObject(), "mFloatingView"))
                .findViewById(R.id.root_container);
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(MGHomeDialogActivity.class, intent).setup();
        activity = screen.get();
        list = activity.findViewById(R.id.content_recyclerView);
    }

    /**
     * Waits until all four seeded titles are bound, which means the first page answer has been
     * handled.
     */
    private void openList() throws Exception {
        open();
        idleUntil(() -> titles().containsAll(SEED));
    }

    /**
     * Reads titles by binding each position instead of looking at laid-out rows, so positions off
     * screen are read too. One holder per view type is reused. A row with no tour_title view, such
     * as the end-of-page loading row, is read as "(loading)".
     */
    private List<String> titles() {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = list.getAdapter();
        Map<Integer, RecyclerView.ViewHolder> holders = new HashMap<>();
        List<String> titles = new ArrayList<>();
        for (int p = 0; p < a.getItemCount(); p++) {
            RecyclerView.ViewHolder h = holders.computeIfAbsent(a.getItemViewType(p), t -> a.createViewHolder(list, t));
            a.bindViewHolder(h, p);
            TextView title = h.itemView.findViewById(R.id.tour_title);
            titles.add(title == null ? "(loading)" : title.getText().toString());
        }
        return titles;
    }

    /**
     * A row that has not been laid out has no holder, so this scrolls to it and idles the main
     * looper to lay it out. The view returned belongs to the live list, so clicks on it reach the
     * screen.
     */
    private View row(String title) {
        int p = titles().indexOf(title);
        if (list.findViewHolderForAdapterPosition(p) == null) {
            list.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.findViewHolderForAdapterPosition(p).itemView;
    }

    private void tap(String title, int id) {
        row(title).findViewById(id).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /**
     * Returns the resource id that the publish-state drawable was made from, which tells the green
     * play icon from the gray one.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.image_un_publish_tour)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Creates and publishes a tour with blocking calls, so it is listed as soon as this returns.
     * The returned id is what deleteGuide takes for cleanup.
     */
    private static int newGuide(String title) {
        TourPostBody post = new TourPostBody();
        post.tour_title = title;
        TourPublishBody publish = new TourPublishBody();
        publish.tour_id = MyGuideApplication.mCloud.postTour(post).toBlocking().value().data.tour.tour_id;
        MyGuideApplication.mCloud.postTourPublish(publish).toBlocking().value();
        return publish.tour_id;
    }

    private static void deleteGuide(int id) {
        TourDeleteBody body = new TourDeleteBody();
        body.tour_id = String.valueOf(id);
        MyGuideApplication.mCloud.postTourDelete(body).toBlocking().value();
    }

    /**
     * Returns the server's own JsonObject for the id, or null once the tour is deleted. Changes
     * made to it show up in later answers, which the title and lock tests rely on.
     */
    private static JsonObject onServer(int id) {
        List<JsonObject> tours = ReflectionHelpers.getField(HostDevice.start(), "tours");
        return tours.stream().filter(t -> t.get("tour_id").getAsInt() == id).findFirst().orElse(null);
    }

    /**
     * Titles must already be in case-sensitive String order. Each title in once must appear
     * exactly one time, which catches a page that was loaded twice or a reload that kept the old
     * rows.
     */
    private void assertSortedWithOnce(List<String> once) {
        List<String> titles = titles(), sorted = new ArrayList<>(titles);
        Collections.sort(sorted);
        assertEquals(sorted, titles);
        once.forEach(t -> assertEquals(t, 1, Collections.frequency(titles, t)));
    }

    @Test
    public void iconOpensPublishedGuidesSortedByTitle() throws Exception {
        SignedInHost.start();
        openList();
        assertSortedWithOnce(SEED);
        // Neither of these titles may appear, even though the server has tours by those names.
        assertFalse(titles().contains("Set up notifications") || titles().contains("Other org invoice guide"));
        // The loading dialog opened with the list has to be closed once the first page is in.
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        activity.findViewById(R.id.iv_back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFiltersAndCrossReloads() throws Exception {
        SignedInHost.start();
        openList();
        EditText search = activity.findViewById(R.id.edit_search);
        // Upper-case input still matches, so the search ignores case; every row left has to
        // contain the word.
        search.setText("INVOICE");
        assertTrue(titles().contains(INVOICE));
        assertTrue(titles().stream().allMatch(t -> t.toLowerCase().contains("invoice")));
        search.setText("");
        assertTrue(titles().containsAll(SEED));
        search.setText("report");
        RecyclerView.Adapter<?> before = list.getAdapter();
        // The cross button clears the search and puts in a new empty adapter before any reload.
        // The seeded titles coming back shows that a fresh first page was fetched.
        activity.findViewById(R.id.iv_cross_button).performClick();
        assertEquals("", search.getText().toString());
        assertNotSame(before, list.getAdapter());
        assertEquals(0, list.getAdapter().getItemCount());
        idleUntil(() -> titles().containsAll(SEED));
        assertSortedWithOnce(SEED);
    }

    @Test
    public void pullToRefreshReloadsAndOfflineOnlyStopsSpinner() throws Exception {
        SignedInHost.start();
        openList();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        // Taken from the layout by reflection because setRefreshing alone never calls the
        // listener; calling onRefresh stands in for the user's pull.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        RecyclerView.Adapter<?> before = list.getAdapter();
        swipe.setRefreshing(true);
        refresh.onRefresh();
        assertNotSame(before, list.getAdapter());
        idleUntil(() -> !swipe.isRefreshing());
        assertSortedWithOnce(SEED);

        // With no active network the refresh stops the spinner at once and keeps the old adapter,
        // so no request is made.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        before = list.getAdapter();
        swipe.setRefreshing(true);
        refresh.onRefresh();
        assertFalse(swipe.isRefreshing());
        assertSame(before, list.getAdapter());
    }

    @Test
    public void scrollingToEndAppendsNextPage() throws Exception {
        SignedInHost.start();
        List<Integer> made = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            // With the four seeded tours this makes at least 59. %02d keeps String order the same
            // as number order, so "Zz page 09" comes before "Zz page 10", and the "Zz" prefix
            // sorts after the seeded titles.
            for (int i = 1; i <= 55; i++) {
                names.add(String.format("Zz page %02d", i));
                made.add(newGuide(names.get(i - 1)));
            }
            openList();
            // The first page holds 50 rows. The refresh that follows must end at the same 50
            // before the scroll asks for the next page.
            assertEquals(50, titles().size());
            SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
            idleUntil(() -> titles().size() == 50);
            list.scrollBy(0, 100000);
            // Right after the scroll to the end, position 50 is the loading row. The next wait
            // ends once the next page has replaced it.
            assertEquals("(loading)", titles().get(50));
            idleUntil(() -> !titles().contains("(loading)"));
            assertSortedWithOnce(SEED);
            assertSortedWithOnce(names);
            ((EditText) activity.findViewById(R.id.edit_search)).setText("ZZ PAGE");
            // The search keeps only the created guides, and they come back in the order they were
            // created.
            assertEquals(names, titles());
        } finally {
            made.forEach(GuideListTest::deleteGuide);
        }
    }

    @Test
    public void failedListRequestsCloseTheDialogAndTheLoadingRow() throws Exception {
        SignedInHost.start();
        // Changing the access token makes the server refuse the first list request. The dialog
        // must still close even though no rows come back.
        GuidemeCloudImpl.mGuidemeRestfulService.setHeaderAccessTokenKey("expired");
        open();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        idleUntil(() -> !dialog.isShowing());

        SignedInHost.start();
        openList();
        GuidemeCloudImpl.mGuidemeRestfulService.setHeaderAccessTokenKey("expired");
        ((GuideAdapter) list.getAdapter()).setLoaded(true); // as after a full page
        ReflectionHelpers.callInstanceMethod(list, "dispatchOnScrolled",
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 1));
        assertTrue(titles().contains("(loading)"));
        idleUntil(() -> !titles().contains("(loading)"));
        assertSortedWithOnce(SEED);
    }

    @Test
    public void answersAfterTheListClosedAreDropped() throws Exception {
        SignedInHost.start();
        openList();
        // Opens the mode dialog for the invoice guide, and the loop clears earlier start records
        // so the last check sees only starts made after the list closed.
        tap(INVOICE, R.id.tour_title);
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // only the list's own start
        }
        synchronized (HostDevice.start()) { // the stand-in answers once the list has closed
            // Item 1 is "Inline Mode". It is chosen under the server's lock, and the list is
            // destroyed before that lock is released.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            screen.pause().stop().destroy();
        }
        SignedInHost.settle();
        // Once the late answer has been delivered and handled, no activity must have been started
        // from the destroyed list.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void guideWithoutTitleIsListedLastAndNeverMatchesASearch() throws Exception {
        SignedInHost.start();
        // Removes the title from the server's record of tour 102, and the finally puts back
        // SEED.get(3) as its title.
        JsonObject reminder = onServer(102);
        reminder.remove("tour_title");
        try {
            open();
            idleUntil(() -> titles().contains(""));
            List<String> titles = titles();
            // The untitled row shows as an empty title, yet it is placed last even though "" sorts
            // first in String order; so this test does not use assertSortedWithOnce.
            assertEquals("", titles.get(titles.size() - 1));
            ((EditText) activity.findViewById(R.id.edit_search)).setText("invoice");
            // The search leaves only the invoice guide, so the row without a title never matches.
            assertEquals(Collections.singletonList(INVOICE), titles());
        } finally {
            reminder.addProperty("tour_title", SEED.get(3));
        }
    }

    @Test
    public void rowShowsStateAndExpandsItsActions() throws Exception {
        SignedInHost.start();
        openList();
        // The "more" text shows and hides the row's action panel, and it starts out hidden.
        View invoice = row(INVOICE), more = invoice.findViewById(R.id.tour_open_bottom_sheet_text);
        assertEquals(View.GONE, shown(invoice, R.id.expand_sheet_layout));
        more.performClick();
        assertEquals(View.VISIBLE, shown(invoice, R.id.expand_sheet_layout));
        more.performClick();
        assertEquals(View.GONE, shown(invoice, R.id.expand_sheet_layout));
        // A published row has the green icon, offers "UnPublish", and has no delete action. Of the
        // two, only the report guide offers unlock.
        for (View published : Arrays.asList(invoice, row(REPORT))) {
            assertEquals(R.drawable.ic_green_play_button, icon(published));
            assertEquals("UnPublish", text(published, R.id.tour_publish_text));
            assertEquals(View.VISIBLE, shown(published, R.id.tour_publish_text));
            assertEquals(View.GONE, shown(published, R.id.tour_delete_text));
        }
        assertEquals(View.GONE, shown(invoice, R.id.tour_unlock_text));
        assertEquals(View.VISIBLE, shown(row(REPORT), R.id.tour_unlock_text));
    }

    @Test
    public void rowRulesForGuidesTheListDoesNotShow() {
        // Each flag is a string, given as published, locked, steps. A guide that is locked,
        // published and has no steps gets no publish toggle. An unpublished guide with two steps
        // offers Publish, offers Delete, and shows the gray icon.
        View lockedNoSteps = boundRow("1", "1", "0"), unpublished = boundRow("0", "0", "2");
        assertEquals(View.GONE, shown(lockedNoSteps, R.id.tour_publish_text));
        assertEquals(View.VISIBLE, shown(unpublished, R.id.tour_publish_text));
        assertEquals("Publish", text(unpublished, R.id.tour_publish_text));
        assertEquals(View.VISIBLE, shown(unpublished, R.id.tour_delete_text));
        assertEquals(R.drawable.ic_gray_play_button, icon(unpublished));
    }

    /**
     * Binds one item in an adapter that no screen owns, so rows for states that the server's
     * published list never returns can still be checked.
     */
    private static View boundRow(String published, String locked, String steps) {
        RecyclerView rv = new RecyclerView(RuntimeEnvironment.getApplication());
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        TourListItem item = new TourListItem();
        item.is_published = published;
        item.is_locked = locked;
        item.step_count = steps;
        GuideAdapter adapter = new GuideAdapter(rv.getContext(), rv);
        adapter.setTourCollection(Collections.singletonList(item));
        RecyclerView.ViewHolder h = adapter.createViewHolder(rv, adapter.getItemViewType(0));
        adapter.bindViewHolder(h, 0);
        return h.itemView;
    }

    @Test
    public void rowActionsChangeServerAndRow() throws Exception {
        SignedInHost.start();
        int gone = newGuide("Row gone"), kept = newGuide("Row kept");
        newGuide("Row rename");
        openList();

        // Unpublishing changes the row's label and icon in place and also updates the server's
        // record. Deleting then removes only that row and leaves the rest in order.
        tap("Row kept", R.id.tour_publish_text);
        idleUntil(() -> "Publish".equals(text(row("Row kept"), R.id.tour_publish_text)));
        assertEquals("0", onServer(kept).get("is_published").getAsString());
        assertEquals(R.drawable.ic_gray_play_button, icon(row("Row kept")));
        List<String> others = titles();
        others.remove("Row kept");
        tap("Row kept", R.id.tour_delete_text);
        idleUntil(() -> !titles().contains("Row kept"));
        assertEquals(others, titles());
        assertNull(onServer(kept));
        assertEquals("Guide deleted successfully", ShadowToast.getTextOfLatestToast());

        // The rename dialog opens with the current title filled in, and saving it shows the new
        // title after a reload.
        tap("Row rename", R.id.tour_edit_text);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(edit).getView();
        assertEquals("Row rename", field.getText().toString());
        field.setText("Row renamed");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> titles().contains("Row renamed"));

        try {
            // Unlocking the report hides its unlock action. The finally locks tour 103 again on
            // the server.
            tap(REPORT, R.id.tour_unlock_text);
            idleUntil(() -> shown(row(REPORT), R.id.tour_unlock_text) == View.GONE);
        } finally {
            onServer(103).addProperty("is_locked", "1");
        }

        // The tour is removed on the server while its row is still shown. Tapping publish then
        // fails: an error toast appears and the label stays "UnPublish".
        deleteGuide(gone);
        tap("Row gone", R.id.tour_publish_text);
        idleUntil(() -> "Something went Wrong Please try again later!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("UnPublish", text(row("Row gone"), R.id.tour_publish_text));
    }

    @Test
    public void titleTapOffersModesAndShowMeOpensDetail() throws Exception {
        SignedInHost.start();
        openList();
        tap(INVOICE, R.id.tour_title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select mode", shadowOf(dialog).getTitle().toString());
        assertArrayEquals(new CharSequence[]{"Show Me", "Inline Mode"}, shadowOf(dialog).getItems());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // "Show Me" starts the detail screen with the tour's id and title as extras, the same ones
        // the detail tests pass.
        shadowOf(dialog).clickOnItem(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MGGuideDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(101, started.getIntExtra("tour_id", -1));
        assertEquals(INVOICE, started.getStringExtra("tour_title"));
    }
}
