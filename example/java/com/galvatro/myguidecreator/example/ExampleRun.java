/*
 * Drives the example end to end. The local guide server starts and the SDK's URLs point at it, and
 * the activity is built. The main looper is idled until sign-in has stored a user, and the
 * services the app asked for are created. Finally the screen, with the floating icon drawn over
 * it, is written to a PNG. Each wait goes through HostDevice.idleUntil, which fails the run after
 * ten seconds.
 */
package com.galvatro.myguidecreator.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import com.galvatro.myguidecreator.FloatingViewService;
import com.galvatro.myguidecreator.restapi.model.User;
import com.galvatro.myguidecreator.util.AppSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Runs the example host app under Robolectric, which stands for the device: the app starts and
 * signs in, its screen shows with the floating icon, and the screen is written to
 * target/example-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // This must come first: with lazy application loading, ExampleApp is created only when
        // first needed, so the URL properties are set before it initializes the SDK.
        System.out.println("Stand-in server: " + HostDevice.start().url());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        AppSessionManager session = new AppSessionManager(RuntimeEnvironment.getApplication());
        HostDevice.idleUntil(() -> session.getUser() != null);
        HostDevice.createStartedServices();
        HostDevice.idleUntil(() -> FloatingViewService.getServiceObject() != null);

        User user = session.getUser();
        System.out.println("Signed in: " + user.firstName + " " + user.lastName + " <" + user.userEmail
                + ">, organisation " + user.organizationId);
        // The icon view is private to the service, so it is read by reflection; renaming that
        // field breaks this line.
        Field field = FloatingViewService.class.getDeclaredField("mFloatingView");
        field.setAccessible(true);
        View icon = (View) field.get(FloatingViewService.getServiceObject());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) icon.getLayoutParams();
        System.out.println("Floating icon: " + (icon.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " at x=" + at.x + ", y=" + at.y);

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        // The icon lives in its own window and is not part of the decor view; shifting the canvas
        // by that window's x and y paints it where it sits on screen.
        canvas.translate(at.x, at.y);
        icon.draw(canvas);
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/example-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + shot.getWidth() + "x" + shot.getHeight() + " written to target/example-screen.png");
    }
}
