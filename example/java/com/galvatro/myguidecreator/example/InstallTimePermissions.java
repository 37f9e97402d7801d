package com.galvatro.myguidecreator.example;

import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Arrays;

/**
 * The device's install-time grant under Robolectric, which grants nothing by itself: the
 * permissions that the manifest requests count as granted, as on a device after install.
 * robolectric.properties installs it for the example and the tests.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class InstallTimePermissions extends ShadowContextImpl {
    @RealObject
    private Context context;

    @Implementation
    @Override
    protected int checkPermission(String permission, int pid, int uid) {
        try {
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null && Arrays.asList(requested).contains(permission)) {
                return PackageManager.PERMISSION_GRANTED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not this app's package: the grants made by a test decide.
        }
        return super.checkPermission(permission, pid, uid);
    }
}
