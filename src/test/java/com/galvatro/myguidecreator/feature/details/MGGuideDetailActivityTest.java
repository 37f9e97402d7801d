package com.galvatro.myguidecreator.feature.details;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import com.galvatro.myguidecreator.feature.details.activity.MGGuideDetailActivity;
import com.galvatro.myguidecreator.restapi.api.GuidemeCloudImpl;
import com.galvatro.myguidecreator.restapi.model.User;
import com.galvatro.myguidecreator.util.AppSessionManager;
import com.galvatro.myguidecreator.util.MyGuideApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MGGuideDetailActivityTest {

    private GuidemeCloudImpl savedCloud;
    private ActivityController<MGGuideDetailActivity> controller;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.cdnSignature = "?sig";
        new AppSessionManager(context).saveUser(user);
        // Without a cloud GuideDetailFragment requests nothing.
        savedCloud = MyGuideApplication.mCloud;
        MyGuideApplication.mCloud = null;
        Intent intent = new Intent(context, MGGuideDetailActivity.class)
                .putExtra("tour_id", 7).putExtra("tour_title", "Create an invoice");
        controller = Robolectric.buildActivity(MGGuideDetailActivity.class, intent).setup();
    }

    @After
    public void tearDown() {
        MyGuideApplication.mCloud = savedCloud;
    }

    @Test
    public void hideShowActionBarTogglesTheTitledBar() {
        ActionBar bar = controller.get().getSupportActionBar();
        assertEquals("Create an invoice", bar.getTitle());
        assertTrue(bar.isShowing());
        controller.get().hideShowActionBar();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(bar.isShowing());
        controller.get().hideShowActionBar();
        // The bar slides back in; it counts as showing once the animation has run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(bar.isShowing());
    }

}
