/*
 * Entry point for host apps: initialize builds one MyGuideApplication from a context and two keys,
 * and launchMyGuideIcon starts FloatingViewService to show the floating icon.
 */
package com.galvatro.myguidecreator;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.galvatro.myguidecreator.util.MyGuideApplication;

public class MyGuideSDK {
    private static MyGuideApplication myGuideApplication;

    /**
     * Only the first call with a context and two non-empty keys builds the application object, and
     * later calls do nothing. A rejected call logs and leaves it null so it can be retried. The
     * application context is what gets passed on, never the caller's own.
     */
    public static void initialize(Context application, String OrganizationKey, String SecretKey) {
        if (myGuideApplication == null) {
            if (application != null) {
                if (OrganizationKey != null && !OrganizationKey.isEmpty()) {
                    if (SecretKey != null && !SecretKey.isEmpty()) {
                        myGuideApplication = new MyGuideApplication.Builder(application.getApplicationContext(), OrganizationKey, SecretKey).build();
                    } else {
                        Log.e("MyGuideSDk", "error: SecretKey should not be null");
                        return;
                    }
                } else {
                    Log.e("MyGuideSDk", "error: OrganizationKey should not be null");
                    return;
                }
            } else {
                Log.e("MyGuideSDk", "error: Application context should not be null");
                return;
            }

        }

    }

    public static void launchMyGuideIcon(Context context) {


        // Both branches start the service the same way, with startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startService(new Intent(context, FloatingViewService.class));
        } else {
            context.startService(new Intent(context, FloatingViewService.class));

        }
    }

}
