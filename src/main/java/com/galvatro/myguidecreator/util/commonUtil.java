/*
 * Shared helpers: a message shown as a toast and written to the log, each gated by its own static
 * switch; a permission check used by the SDK builder; a blank-string test; and a full-screen
 * progress dialog that cannot be cancelled.
 */
package com.galvatro.myguidecreator.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.galvatro.myguidecreator.R;

public class commonUtil {
    /**
     * Both switches are public static and start on, so changing one affects every later call.
     */
    public static boolean isLogEnabled = true;
    public static boolean isShowToastMessage = true;

    /**
     * The log tag is msgTag followed by the context's name. For example, tag "MG" from an activity
     * whose local class name is "MainActivity" gives "MGMainActivity".
     */
    public static void showToastMessage(Context context, String message, String msgTag) {
        if (isShowToastMessage) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        if (isLogEnabled) {
            // An Activity is named by its local class name, any other context by its class.
            Log.d(msgTag + (context instanceof Activity ? ((Activity) context).getLocalClassName()
                    : context.getClass().getSimpleName()), message);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True for null, for empty, and for text made only of chars up to ' ', such as spaces, tabs or
     * newlines. isEmpty runs first, so getTrimmedLength never receives null.
     */
    public static boolean isNullOrEmpty(CharSequence str) {
        return isEmpty(str) || getTrimmedLength(str) == 0;
    }

    /**
     * Counts what is left after skipping chars up to ' ' at both ends. For "  ab \n" start moves
     * to 2 and end moves back to 4, giving 2.
     */
    private static int getTrimmedLength(@NonNull CharSequence s) {
        int len = s.length();

        int start = 0;
        while (start < len && s.charAt(start) <= ' ') {
            start++;
        }

        int end = len;
        while (end > start && s.charAt(end - 1) <= ' ') {
            end--;
        }

        return end - start;
    }

    private static boolean isEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * The caller must show and dismiss the dialog. Because it is not cancelable, the back key does
     * not close it.
     */
    public static Dialog getProgressDialog(Context mContext) {
        Dialog pd = new Dialog(mContext, android.R.style.Theme_Black);
        View view = LayoutInflater.from(mContext).inflate(R.layout.custom_progressbar, null);

        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.getWindow().setBackgroundDrawableResource(R.color.white);
        pd.setContentView(view);
        pd.setCancelable(false);

        return pd;
    }
}
