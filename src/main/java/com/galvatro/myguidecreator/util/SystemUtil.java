/*
 * Static helpers that check network reachability and check or request the external-storage write
 * permission. The request uses code 2, which the activity receives in its permission-result
 * callback.
 */
package com.galvatro.myguidecreator.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class SystemUtil {

    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;

    public static boolean isNetworkAvailable(final Context context) {
        // Returns false when INTERNET is not granted. Otherwise it returns true only when there is
        // an active network that reports itself connected.
        if (context != null && context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        return !(netInfo == null || !netInfo.isConnected());
    }

    public static void requestPermissionForExternalStorage(Activity context, Context applicationContext) {
        // Request permission to write to external storage
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is currently granted to this app.
     */
    public static boolean checkPermissionForExternalStorage( Activity context) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
}
