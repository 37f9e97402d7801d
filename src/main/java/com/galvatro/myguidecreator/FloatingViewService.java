/*
 * Keeps a small icon drawn over other apps and opens the home dialog activity when it is tapped.
 * onCreate checks the overlay grant, inflates the icon and adds it to the window manager near the
 * bottom-right corner. A touch listener then either drags the icon by moving the shared layout
 * params, or treats a near-still release as a tap. A tap goes through the inner listener, which
 * needs the session manager made in onStartCommand, a signed-in user and a network before it hides
 * the icon and starts the activity.
 */
package com.galvatro.myguidecreator;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galvatro.myguidecreator.feature.constant.GuideMeConstant;
import com.galvatro.myguidecreator.feature.home.view.MGHomeDialogActivity;
import com.galvatro.myguidecreator.util.AppSessionManager;
import com.galvatro.myguidecreator.util.SystemUtil;
import com.galvatro.myguidecreator.util.commonUtil;

public class FloatingViewService extends Service {
    /**
     * Fetched in onCreate after the permission check and used to add, move and remove the icon's
     * window.
     */
    private WindowManager mWindowManager;
    /**
     * Stays null when onCreate stops early for a missing grant, which is why the methods that use
     * it check it first.
     */
    private View mFloatingView;
    private AppSessionManager appSessionManager;

    public void hideView() {
        if (mFloatingView!=null){mFloatingView.setVisibility(View.GONE);}
    }

    public void showView() {
        if (mFloatingView!=null){mFloatingView.setVisibility(View.VISIBLE);}

    }

    /**
     * Static handle to the running service, set in onCreate. It is null until the service has been
     * created, and again once it is destroyed.
     */
    private static FloatingViewService mFloatingViewService = null;

    /**
     * Also stays null when onCreate stopped for a missing overlay grant, so callers must check the
     * result.
     */
    public static FloatingViewService getServiceObject() {
        return mFloatingViewService;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Shared with the touch listener, which rewrites x and y while dragging and hands them back to
     * the window manager.
     */
    private WindowManager.LayoutParams params;

    public void onCreate() {
        super.onCreate();

        // From API 23 the icon's window needs the user's grant to draw over other apps; without it
        // the service stops and no icon shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        mFloatingViewService = this;
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);
        // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26, and older releases use
        // TYPE_PHONE. Not being focusable leaves keys and back presses to the app beneath, and
        // FLAG_LAYOUT_NO_LIMITS lets the icon be dragged past the screen edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }


        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        // The start position comes from the display size in pixels: on a 1080 by 1920 screen x is
        // 880 and y is 1720, putting the icon's top-left corner 200 pixels in from the right and
        // bottom edges.
        int width = display.getWidth();
        int height = display.getHeight();
        // Top-left gravity makes x and y plain offsets from the top-left corner, so dragging can
        // add raw finger movement straight onto them.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = width-200;
        params.y = height-200;
        mWindowManager.addView(mFloatingView, params);
        mFloatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
            // The window position and finger position are saved on ACTION_DOWN, and every later
            // event of the gesture measures from them.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // This is the total finger travel over the gesture, and negative values
                        // are flipped to distances below, so a finger that starts at 300 and lifts
                        // at 297 gives 3, under the 5 pixel tap limit.
                        int xDiff = (int) (event.getRawX() - initialTouchX);
                        int yDiff = (int) (event.getRawY() - initialTouchY);
                        if (xDiff < 1) { xDiff *= -1;}
                        if (yDiff < 1) { yDiff *= -1;}
                        // A release with almost no movement counts as a tap
                        if (xDiff < 5 && yDiff < 5) {
                            // No dialog is opened when the activity held in
                            // OverlayViewService.mActivity is already the home dialog.
                            if (!(OverlayViewService.mActivity instanceof MGHomeDialogActivity)){
                                itemListner.showDialogueBox("",OverlayViewService.mActivity);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The new position is the position at touch-down plus the finger's
                        // displacement: from x 880 with the finger at 900, a move to 850 sets x to
                        // 830.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                return false;
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();
        // Null here means onCreate stopped for the missing grant before adding anything, so there
        // is no window to remove.
        if (mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
        }
        mFloatingViewService = null;
        stopSelf();
    }

    /**
     * Runs when the app's task is removed from recents; stopping leads to onDestroy, which takes
     * the icon off the screen.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("ClearFromRecentService", "END");
        stopSelf();
    }

    public interface ItemListner {
        void showDialogueBox(String type, Activity activity);
        void hideDialogueBox(String type);
        boolean getViewStatus(String type);
    }



    /**
     * START_STICKY asks the system to recreate the service after it is killed for memory.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getString(R.string.default_notification_channel_id);
        // Made on every start command, not in onCreate; the tap handler reads it, so a tap relies
        // on the service having been started.
        appSessionManager = new AppSessionManager(getApplicationContext());

        return START_STICKY;
    }

    private ItemListner itemListner = new ItemListner() {
        @Override
        public void showDialogueBox(String type, Activity activity) {
            // With no signed-in user the tap does nothing, and without a network only the toast
            // appears.
            if (appSessionManager.getUser()!=null){
                if(SystemUtil.isNetworkAvailable(getApplicationContext())) {
                    // The icon is hidden first so it is not drawn over the dialog; showView brings
                    // it back.
                    hideView();
                    Intent intent = new Intent(getApplicationContext(), MGHomeDialogActivity.class);
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }else{
                    // Once an inline guide has ended no activity is known until the next screen
                    // starts; the toast then goes through the application.
                    commonUtil.showToastMessage(activity != null ? activity : getApplicationContext(), GuideMeConstant.NO_INTERNET, getClass().getName());

                }
            }

        }

        @Override
        public void hideDialogueBox(String type) {
            if (GuideMeConstant.DELETE_TYPE.equalsIgnoreCase(type)) {

            }
        }

        @Override
        public boolean getViewStatus(String type) {

            if (GuideMeConstant.DELETE_TYPE.equalsIgnoreCase(type)) {

            }

            return false;
        }
    };
}
