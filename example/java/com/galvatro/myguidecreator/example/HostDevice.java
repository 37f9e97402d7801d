package com.galvatro.myguidecreator.example;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import guideserver.GuideServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, for the example and the tests: the stand-in server with
 * the SDK's two settings pointed at it, the services that the code starts created, and the main
 * looper idled until answers are handled. InstallTimePermissions grants the manifest's permissions.
 */
public final class HostDevice {
    private static GuideServer server;

    private HostDevice() {
    }

    /**
     * Starts the stand-in once per run, since the SDK's REST clients are singletons, and gives the
     * user's grant to draw over other apps, which the floating icon needs. An exception that
     * reaches the top of the calling (main) thread ends the run, as it ends the app on a device.
     * The example calls it before its application is created.
     */
    public static synchronized GuideServer start() {
        ShadowSettings.setCanDrawOverlays(true);
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            throw new AssertionError("the app crashed", e);
        });
        if (server == null) {
            try {
                server = GuideServer.start(Paths.get("stubs/server/data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("guideme.api.url", server.url());
            System.setProperty("guideme.cv.url", server.url() + "api/");
        }
        return server;
    }

    /** Creates and starts each service that the code asked for, as the system would. */
    public static void createStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /** Idles the main looper until done holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the device waited ten seconds in vain");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
