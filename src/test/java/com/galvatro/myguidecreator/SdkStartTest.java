/*
 * Robolectric tests of SDK start-up and the floating icon. They cover sign-in storing the user and
 * the AccessToken header, dragging and tapping the icon, and its visibility following the host
 * screen. They also cover what a tap does offline or signed out, argument checks, a rejected
 * secret, a sign-in retried after a failure and the draw-over-apps grant. Most tests begin from
 * SignedInHost.start(); the ones that call MyGuideSDK.initialize themselves first clear its static
 * myGuideApplication. The icon is reached through the service's mFloatingView field and touched
 * directly.
 */
package com.galvatro.myguidecreator;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galvatro.myguidecreator.example.ExampleActivity;
import com.galvatro.myguidecreator.example.ExampleApp;
import com.galvatro.myguidecreator.example.HostDevice;
import com.galvatro.myguidecreator.feature.constant.GuideMeConstant;
import com.galvatro.myguidecreator.feature.details.activity.MGGuideDetailActivity;
import com.galvatro.myguidecreator.feature.home.view.MGHomeDialogActivity;
import com.galvatro.myguidecreator.restapi.api.GuidemeRestfulService;
import com.galvatro.myguidecreator.restapi.api.GuidemeServices;
import com.galvatro.myguidecreator.restapi.model.User;
import com.galvatro.myguidecreator.util.AppSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import guideserver.GuideServer;
import okhttp3.Headers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static View icon() {
        return ReflectionHelpers.getField(FloatingViewService.getServiceObject(), "mFloatingView");
    }

    private static void touch(int action, float x, float y) {
        icon().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static long signInErrors() {
        // Counts sign-in failures as the log lines under tag Error whose message starts with
        // "Error : ".
        return ShadowLog.getLogsForTag("Error").stream().filter(log -> log.msg.startsWith("Error : ")).count();
    }

    @Test
    public void initializeSignsInAndShowsTheIcon() throws Exception {
        SignedInHost.start();
        User user = new AppSessionManager(app).getUser();
        assertEquals("ada@example.org", user.userEmail);
        assertEquals(View.VISIBLE, icon().getVisibility());
        // The shared header builder must carry the stored user's access token and no Authorization
        // header.
        Headers headers = ReflectionHelpers.<Headers.Builder>getStaticField(GuidemeRestfulService.class, "sHeaderBuilder").build();
        assertEquals(user.accesstoken, headers.get("AccessToken"));
        assertNull(headers.get("Authorization"));
    }

    @Test
    public void iconDragsByTheFingerAndItsTapOpensTheGuideList() throws Exception {
        SignedInHost.start();
        WindowManager.LayoutParams params = ReflectionHelpers.getField(FloatingViewService.getServiceObject(), "params");
        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The icon starts 200 pixels in from the display's right and bottom edges.
        Point start = new Point(display.getWidth() - 200, display.getHeight() - 200);
        assertEquals(start, new Point(params.x, params.y));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A move of (-60,+30) from the down point shifts the window's x and y by the same amounts,
        // and the drag opens nothing.
        touch(MotionEvent.ACTION_MOVE, 40, 130);
        touch(MotionEvent.ACTION_UP, 40, 130);
        assertEquals(new Point(start.x - 60, start.y + 30), new Point(params.x, params.y));
        assertNull(shadowOf(app).getNextStartedActivity());

        touch(MotionEvent.ACTION_DOWN, 50, 50);
        // A shift of 4 by 3 pixels still counts as a tap: it opens the list and hides the icon,
        // which stays hidden once the list activity is set up.
        touch(MotionEvent.ACTION_UP, 46, 53);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MGHomeDialogActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(View.GONE, icon().getVisibility());
        Robolectric.buildActivity(MGHomeDialogActivity.class, opened).setup();
        assertEquals(View.GONE, icon().getVisibility());
    }

    @Test
    public void iconShowsOnlyWhileAHostScreenIsResumed() throws Exception {
        SignedInHost.start();
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Pausing the host hides the icon and resuming shows it; a detail screen set up while the
        // host is paused keeps it hidden.
        host.pause();
        assertEquals(View.GONE, icon().getVisibility());
        host.resume();
        assertEquals(View.VISIBLE, icon().getVisibility());
        host.pause();
        Robolectric.buildActivity(MGGuideDetailActivity.class, new Intent(app, MGGuideDetailActivity.class)
                .putExtra("tour_id", 105).putExtra("tour_title", "Change your password")).setup();
        assertEquals(View.GONE, icon().getVisibility());
    }

    @Test
    public void tapOpensNothingWithoutNetworkOrUser() throws Exception {
        SignedInHost.start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the tap only shows the NO_INTERNET toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertEquals(GuideMeConstant.NO_INTERNET, ShadowToast.getTextOfLatestToast());
        OverlayViewService.mActivity = null; // as after an inline guide has ended
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        // A second offline tap with mActivity cleared still shows a toast, making two.
        assertEquals(2, ShadowToast.shownToastCount());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online but signed out, a tap shows no toast, starts nothing and leaves the icon
        // visible.
        new AppSessionManager(app).clearSession();
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, icon().getVisibility());
    }

    @Test
    public void badArgumentsOnlyLogAndLeaveTheSdkUninitialized() {
        ReflectionHelpers.setStaticField(MyGuideSDK.class, "myGuideApplication", null);
        // A null context, an empty organization key and an empty secret each log once under tag
        // MyGuideSDk, three in all, and the field stays null.
        MyGuideSDK.initialize(null, ExampleApp.ORGANIZATION_KEY, ExampleApp.SECRET_KEY);
        MyGuideSDK.initialize(app, "", ExampleApp.SECRET_KEY);
        MyGuideSDK.initialize(app, ExampleApp.ORGANIZATION_KEY, "");
        assertNull(ReflectionHelpers.getStaticField(MyGuideSDK.class, "myGuideApplication"));
        assertEquals(3, ShadowLog.getLogsForTag("MyGuideSDk").size());
    }

    @Test
    public void wrongSecretStoresNoUserAndShowsNoIcon() throws Exception {
        HostDevice.start();
        ReflectionHelpers.setStaticField(MyGuideSDK.class, "myGuideApplication", null);
        MyGuideSDK.initialize(app, ExampleApp.ORGANIZATION_KEY, "wrong-secret");
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // After the 401 is logged, real-time sleeps around a minute of main-looper time give any
        // later work the chance to post results before the counts are checked.
        HostDevice.idleUntil(() -> !ShadowLog.getLogsForTag("Error").isEmpty());
        assertEquals("Error : 401--Unauthorized", ShadowLog.getLogsForTag("Error").get(0).msg);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one MyGuide log, no stored user and no started service.
        assertEquals(1, ShadowLog.getLogsForTag("MyGuide").size());
        assertEquals("OrganizationKey Or SecretKey  Invalid", ShadowLog.getLogsForTag("MyGuide").get(0).msg);
        assertNull(new AppSessionManager(app).getUser());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void signInWhileTheServerIsUnreachableIsSentAgainAfterAPause() throws Exception {
        GuideServer server = HostDevice.start();
        GuidemeServices services = GuidemeRestfulService.getInstance(app).getService();
        // Points the client at an unreachable address and rebuilds it; the finally block restores
        // the server's address even if an assertion fails, so the retry and later calls reach the
        // server.
        services.setEndpoint(SignedInHost.unreachableUrl());
        services.initRestAPI();
        try {
            ReflectionHelpers.setStaticField(MyGuideSDK.class, "myGuideApplication", null);
            MyGuideSDK.initialize(app, ExampleApp.ORGANIZATION_KEY, ExampleApp.SECRET_KEY);
            // Exactly one failure is logged, and still one after half a second, so the retry does
            // not follow at once.
            HostDevice.idleUntil(() -> signInErrors() == 1);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, signInErrors());
        } finally {
            services.setEndpoint(server.url());
            services.initRestAPI();
        }
        // Thirty seconds of main-looper time let the retry run; it then stores the user and starts
        // FloatingViewService.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppSessionManager session = new AppSessionManager(app);
        HostDevice.idleUntil(() -> session.getUser() != null);
        // No screen has been created yet: the icon starts all the same.
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void iconNeedsTheGrantToDrawOverOtherApps() throws Exception {
        HostDevice.start();
        // Without the grant the icon service stops itself and adds no view to the window manager.
        ShadowSettings.setCanDrawOverlays(false);
        FloatingViewService icon = Robolectric.buildService(FloatingViewService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(icon).isStoppedBySelf());
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().isEmpty());
    }
}
