package com.galvatro.myguidecreator;

import android.app.Application;
import android.os.Looper;

import com.galvatro.myguidecreator.example.ExampleActivity;
import com.galvatro.myguidecreator.example.ExampleApp;
import com.galvatro.myguidecreator.example.HostDevice;
import com.galvatro.myguidecreator.util.AppSessionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the example host screen with the SDK initialized afresh (its statics outlive a
 * test) against the stand-in server, signed in, and the floating icon's service created.
 */
public final class SignedInHost {

    private SignedInHost() {
    }

    public static ExampleActivity start() throws Exception {
        HostDevice.start();
        ReflectionHelpers.setStaticField(MyGuideSDK.class, "myGuideApplication", null);
        Application app = RuntimeEnvironment.getApplication();
        AppSessionManager session = new AppSessionManager(app);
        session.clearSession(); // a user from an earlier sign-in would end the wait below too soon
        MyGuideSDK.initialize(app, ExampleApp.ORGANIZATION_KEY, ExampleApp.SECRET_KEY);
        ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        HostDevice.idleUntil(() -> session.getUser() != null);
        HostDevice.createStartedServices();
        return host;
    }

    /** Lets the stand-in's answers to requests in flight arrive and be handled. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** An address on this machine where nothing listens, so a connection to it is refused. */
    public static String unreachableUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/";
        }
    }
}
