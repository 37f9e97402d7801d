/*
 * Runs a step-by-step guide over the app in front: onCreate adds a full-screen overlay window that
 * lets touches through, and onStartCommand stores the screen-capture grant and the tour's steps,
 * then starts capture one second later on a background thread. PNG frames passed to processImage
 * are turned to grayscale, and once two consecutive frames are identical the frame is uploaded
 * with the current step's id while a touch-blocking loading bar shows. A match is scaled from the
 * server's screen size to this display, outlined in red, dimmed around, given a tooltip and audio,
 * and mActivity's window gets a wrapping MyWindowCallBacks. Motion events reported through
 * userInteraction clear the highlight; ACTION_DOWN moves to the next step, and passing the last
 * step stops capture, restores the original callback and stops the service. The flags
 * isProcessing, isViewDrawn and isTouchAble are shared by frame threads and the main thread and
 * keep one lookup and one highlight at a time.
 */
package com.galvatro.myguidecreator;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvatro.myguidecreator.ScreenShotUtil.ImageTransmogrifier;
import com.galvatro.myguidecreator.opencv.OpenCvUtils;
import com.galvatro.myguidecreator.restapi.api.GuidemeCloudImpl;
import com.galvatro.myguidecreator.restapi.model.ShapeList;
import com.galvatro.myguidecreator.restapi.model.StepSetting;
import com.galvatro.myguidecreator.restapi.model.Tour;
import com.galvatro.myguidecreator.restapi.model.TourSteps;
import com.galvatro.myguidecreator.util.AppSessionManager;
import com.galvatro.myguidecreator.util.InterceptTouchFrameLayout;
import com.galvatro.myguidecreator.util.MGMediaPlayer;
import com.galvatro.myguidecreator.util.MyGuideApplication;
import com.galvatro.myguidecreator.util.MyWindowCallBacks;
import com.galvatro.myguidecreator.util.popuptooltip.Tooltip;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OverlayViewService extends Service {
    private static final String TAG = OverlayViewService.class.getSimpleName();

    private MediaProjectionManager mgr;
    private WindowManager mWindowManager;
    /**
     * projection, vdisplay and imageTransmogrifier are created together in startCapture and torn
     * down together in stopCapture, where projection is set to null so that teardown runs only
     * once.
     */
    private MediaProjection projection;
    private VirtualDisplay vdisplay;
    private ImageTransmogrifier imageTransmogrifier;
    /**
     * resultCode and resultData hold the screen-capture grant from the start intent; startCapture
     * passes them to getMediaProjection, so onStartCommand must store them before capture begins.
     */
    private int resultCode;
    private Intent resultData;
    private Tour mTour;

    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_RESULT_INTENT = "resultIntent";
    public static final String EXTRA_TOUR_INTENT = "tourApiResponse";

    /** Base address of the matching server, read at each call; "find/step" and "find" follow it. */
    private static String cvApiUrl() {
        return System.getProperty("guideme.cv.url", "https://cv-api.example/api/");
    }

    /**
     * Bound to handlerThread's looper; the virtual display and the projection's stop callback
     * deliver their work on it.
     */
    private Handler handler;
    /**
     * Started once in onCreate and quit by stopCapture or onDestroy. A HandlerThread cannot be
     * started twice, so capture runs at most once per service instance.
     */
    private final HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName(),
            android.os.Process.THREAD_PRIORITY_BACKGROUND);
    private View mFrameView;
    /**
     * isProcessing stays true from the moment a lookup is sent until its reply is handled;
     * isViewDrawn stays true while a highlight is shown and blocks new lookups; isTouchAble
     * becomes true once a highlight is on screen and is what lets the next ACTION_DOWN advance the
     * step. They are plain fields, read on frame threads and written on the main thread.
     */
    boolean isTouchAble, isViewFound, isViewDrawn, isProcessing;
    MyWindowCallBacks myWindowCallBacks = null;
    public static boolean isActivityStopped;
    MediaPlayer mp = new MediaPlayer();
    /**
     * Filled from the tour in onStartCommand; stepIndex counts into this list from 0 and the guide
     * ends when it reaches stepSize.
     */
    List<TourSteps> mTourSteps;
    int stepSize = 0;
    private GuidemeCloudImpl mCloud;
    /**
     * The activity's own window callback from before the first highlight, which stopService puts
     * back.
     */
    Window.Callback mCallback;


    /**
     * Toggles the whole overlay root, including highlight, dim layer and loading bar; it does
     * nothing before onCreate has inflated the view.
     */
    public void hideView() {
        if (mFrameView != null) {
            mFrameView.setVisibility(View.GONE);
        }
    }

    public void showView() {
        if (mFrameView != null) {
            mFrameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set to the running instance in onCreate so other classes can reach it through
     * getServiceObject; it is null before any instance has been created.
     */
    private static OverlayViewService mOverlayViewService = null;

    public static OverlayViewService getServiceObject() {
        return mOverlayViewService;
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    MGMediaPlayer mMediaPlayer;

    /**
     * Builds the overlay once: it inflates the layout, adds it as an overlay window in the
     * pass-through state so the app stays usable, reads the real display size and sizes the inner
     * frame to it. The capture thread is started here, but capture itself waits for
     * onStartCommand.
     */
    public void onCreate() {

        super.onCreate();
        mCloud = MyGuideApplication.mCloud;
        appSessionManager = new AppSessionManager(OverlayViewService.this);

        mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive and the Handler could not be built.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());


        mMediaPlayer = MGMediaPlayer.getInstance(this);

        mOverlayViewService = this;
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mFrameView = li.inflate(R.layout.overlay_layout, null);
        frameLayout = mFrameView.findViewById(R.id.fram_layout);
        mImageOverlay = mFrameView.findViewById(R.id.overlay_image);
        mProgressBar = mFrameView.findViewById(R.id.progress_bar);

        params = getEnableTouchBackgroundParam();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(mFrameView, params);
        DisplayMetrics displayMetrics = new DisplayMetrics();


        params.gravity = Gravity.CENTER;
        // Real metrics give the full panel size, system bars included; parseJson rescales the
        // server's coordinates to these values.
        mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        windowHeight = displayMetrics.heightPixels;
        windowWidth = displayMetrics.widthPixels;
        Log.e("windowHeight", windowHeight + "");
        Log.e("windowWidth", windowWidth + "");

        frameLayout.setElevation(100);

        // The inner frame spans the whole display, so drawView can place views in display pixels.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(windowWidth, windowHeight);
        frameLayout.setLayoutParams(frameParams);


    }

    /**
     * Idle and highlight state. FLAG_NOT_TOUCHABLE lets every touch reach the app underneath.
     */
    private WindowManager.LayoutParams getEnableTouchBackgroundParam() {
        // Android O and later take TYPE_APPLICATION_OVERLAY for overlays drawn by apps, while
        // older releases use TYPE_PHONE. Both branches also store the result in the params field
        // as a side effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

        }
        return params;
    }

    /**
     * Loading state used by showLoadingBar: without FLAG_NOT_TOUCHABLE the full-screen overlay
     * takes touches in its bounds, so the app underneath cannot be tapped while a lookup runs. The
     * pre-O branch also drops FLAG_NOT_FOCUSABLE, so there the overlay may take focus. Like its
     * counterpart, it overwrites params.
     */
    private WindowManager.LayoutParams getDisableTouchBackgroundParam() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

        }
        return params;
    }

    public boolean isTouchOnView() {
        return false;
    }


    /**
     * Turns the stored grant into a MediaProjection and mirrors the screen into
     * ImageTransmogrifier's surface through a virtual display of its width and height at the
     * device density. It runs on handlerThread, queued by startCaptureScreen.
     */
    private void startCapture() {
        projection = mgr.getMediaProjection(resultCode, resultData);
        imageTransmogrifier = new ImageTransmogrifier(this);

        MediaProjection.Callback cb = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                vdisplay.release();
            }
        };


        vdisplay = projection.createVirtualDisplay("myguide",
                imageTransmogrifier.getWidth(), imageTransmogrifier.getHeight(),
                getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageTransmogrifier.getSurface(), null, handler);
        projection.registerCallback(cb, handler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay window is removed first so nothing stays on screen; stopService then stops
        // capture and restores the activity's callback.
        if (mFrameView != null) {
            mWindowManager.removeView(mFrameView);
        }
        stopService();
        // Capture may never have started, so the thread and the player are let go here.
        handlerThread.quit();
        mp.release();

        stopSelf();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("ClearFromRecentService", "END");
        stopSelf();
    }


    /**
     * System bar heights in pixels, read in onStartCommand; statusBarHeight shifts the drawn
     * highlight up in drawView, and each height stays 0 when its dimen is not found.
     */
    int navigationBarHeight = 0;
    int statusBarHeight = 0;
    public int stepIndex = 0;
    private AppSessionManager appSessionManager;

    /**
     * Each start resets the step counter and reads the bar sizes. It then needs both the capture
     * grant and a tour with at least one step, and anything missing stops the service.
     * START_STICKY lets the system restart the service with a null intent, which takes the stop
     * branch.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        stepIndex = 0;
        isViewFound = false;
        // getIdentifier returns 0 when the platform has no such dimen, which leaves the height at
        // 0.
        int resourceId = getResources().getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        if (intent == null || !intent.hasExtra(EXTRA_RESULT_CODE) ||
                !intent.hasExtra(EXTRA_RESULT_INTENT)) {
            stopSelf();
        } else {
            // The fallback value is never used, since hasExtra was checked just above.
            resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 1337);
            resultData = intent.getParcelableExtra(EXTRA_RESULT_INTENT);
            mTour = (Tour) intent.getSerializableExtra(EXTRA_TOUR_INTENT);
            if (mTour == null || mTour.steps == null || mTour.steps.size() <= 0) {

                stopSelf();
            } else {
                mTourSteps = mTour.steps;
                stepSize = mTourSteps.size();
                startCaptureScreen();
            }
        }
        return (Service.START_STICKY);
    }

    /**
     * Posts startCapture to handlerThread after 1000 ms; captureHandler shares the looper of
     * handler, so this work runs in order with the display callbacks.
     */
    public void startCaptureScreen() {
        Handler captureHandler = new Handler(handlerThread.getLooper());
        captureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OverlayViewService.this.startCapture();
            }
        }, 1000);
    }

    /**
     * Real display size in pixels from onCreate; parseJson scales server coordinates to it.
     */
    private int windowWidth = 0;
    private int windowHeight = 0;
    /**
     * Grayscale copy of the previous frame, which findImage uses to tell whether the screen is
     * still changing.
     */
    Bitmap mOldBitmap;

    /**
     * Runs on the per-frame worker thread from processImage, one frame at a time. A lookup is sent
     * only when this frame is pixel-identical to the previous one, no request is in flight and no
     * highlight is shown.
     */
    private synchronized void findImage(Bitmap screenBitmap) {
        Log.e("step_index", stepIndex + "");

        // The frame's size is kept because showCustomTooltip takes its maximum width from
        // imageWidth.
        imageHeight = screenBitmap.getHeight();
        imageWidth = screenBitmap.getWidth();
        Bitmap grayScaleImage = OpenCvUtils.toGrayscale(screenBitmap);
        // On the first frame there is nothing to compare with, so the frame is compared with
        // itself, counts as stable and sends a lookup at once.
        if (mOldBitmap == null)
            mOldBitmap = grayScaleImage;

        // Only look up the step once the screen content has stopped changing
        boolean isMatch = compare(grayScaleImage, mOldBitmap);

        if (isMatch && !isProcessing && !isViewDrawn) {
            isProcessing = true;
            // isProcessing is raised before the request, so the next frame taking this lock sees
            // it. The grayscale screen goes out as a PNG part named "screen" together with the
            // current step's id.
            getCoordinate(convertRequestBody("screen", grayScaleImage), mTourSteps.get(stepIndex).step_id);
        }
        // Replaced whether or not the frames matched, so "stable" means two consecutive identical
        // frames.
        mOldBitmap = grayScaleImage;

    }


    /**
     * Exact equality: every ARGB pixel must match, so any animation keeps frames unequal. Bitmaps
     * of different sizes count as unequal without their pixels being read; otherwise both are
     * copied fully into int arrays of width times height.
     */
    private static boolean compare(Bitmap b1, Bitmap b2) {
        if (b1.getWidth() == b2.getWidth() && b1.getHeight() == b2.getHeight()) {
            int[] pixels1 = new int[b1.getWidth() * b1.getHeight()];
            int[] pixels2 = new int[b2.getWidth() * b2.getHeight()];
            b1.getPixels(pixels1, 0, b1.getWidth(), 0, 0, b1.getWidth(), b1.getHeight());
            b2.getPixels(pixels2, 0, b2.getWidth(), 0, 0, b2.getWidth(), b2.getHeight());
            if (Arrays.equals(pixels1, pixels2))
                return true;
            else
                return false;
        } else
            return false;

    }

    /**
     * Wraps the bitmap as a multipart file field named paramName with the file name screen.png;
     * the body is the lossless PNG from getByteArray.
     */
    private MultipartBody.Part convertRequestBody(String paramName, Bitmap bmImage) {

        RequestBody screenImage = RequestBody.create(MediaType.parse("image/*"), getByteArray(bmImage));
        return MultipartBody.Part.createFormData(paramName, "screen.png", screenImage);
    }

    /**
     * The quality value is ignored for PNG, which is lossless; the whole encoded image is held in
     * memory.
     */
    private byte[] getByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Handed to each MyWindowCallBacks built in drawView together with a MotionEvent. Any event
     * clears the highlight and isViewDrawn, so lookups can start again. Only ACTION_DOWN with
     * isTouchAble set advances the step, and isTouchAble is cleared at once so later events for
     * the same highlight do not advance it twice. With 3 steps and stepIndex 2, an ACTION_DOWN
     * makes it 3, which ends the guide.
     */
    UserInteraction userInteraction = new UserInteraction() {
        @Override
        public void onUserInteraction(MotionEvent ev) {


            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("Touch", "Touched-----");

                    if (myWindowCallBacks != null) {
                        myWindowCallBacks.setFinishGuide(true);
                    }
                    isViewDrawn = false;
                    removeOpacityOverlay();
                    frameLayout.removeAllViews();
                    // The step counter is already past the last step, so the guide is ended
                    // instead of advanced.
                    if (stepIndex >= stepSize) {
                        stopCapture();
                        stopService();

                    } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {

                        // This already runs on the UI thread, where runOnUiThread executes the
                        // body at once.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isTouchAble) {
                                    isTouchAble = false;
                                    stepIndex = stepIndex + 1;
                                    if (stepIndex >= stepSize) {
                                        stopCapture();
                                        stopService();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * matchLoc and size already hold display pixels from parseJson. newX and newY equal
     * matchLoc.x and matchLoc.y because they are scaled by windowWidth/windowWidth and
     * windowHeight/windowHeight.
     */
    private void drawView(Point matchLoc, Point size) {

        // The previous dim layer is cleared before the new highlight is built.
        removeOpacityOverlay();

        if (myWindowCallBacks != null) {
            myWindowCallBacks.setFinishGuide(true);
        }
        // Set before the UI work so findImage sends no further lookups for this highlight.
        isViewDrawn = true;
        mActivityViewGroup = ((ViewGroup) OverlayViewService.mActivity.getWindow().getDecorView().getRootView());
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(10, Color.RED);
        gradientDrawable.setColor(Color.TRANSPARENT);

        // Display-space bounds of the match; only its width and height are used, for the size of
        // the outline view.
        final Rect rect = new Rect(matchLoc.x, matchLoc.y, (size.x + matchLoc.x),
                (size.y + matchLoc.y));

        int newX = (int) getNewX(matchLoc.x, windowWidth);
        int newY = (int) getNewY(matchLoc.y, windowHeight);


        final View view = new View(OverlayViewService.mActivity);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());

        // The activity's current callback is kept so the wrapper can be built around it before
        // being installed. The wrapper of an earlier step is not wrapped again: the callback it
        // wraps stays kept, to be put back when the guide ends.
        Window.Callback current = OverlayViewService.mActivity.getWindow().getCallback();
        if (current != myWindowCallBacks) {
            mCallback = current;
        }

        // The touch region given to MyWindowCallBacks uses unshifted display coordinates, while
        // the drawn view below is moved up by statusBarHeight.
        Point topLeft = new Point(newX, newY);
        Point bottomRight = new Point((size.x + matchLoc.x), (size.y + matchLoc.y));
        myWindowCallBacks = new MyWindowCallBacks(mCallback, OverlayViewService.mActivity, topLeft, bottomRight, userInteraction);
        myWindowCallBacks.setFinishGuide(false);
        OverlayViewService.mActivity.getWindow().setCallback(myWindowCallBacks);


        view.setBackground(gradientDrawable);

        view.setLayoutParams(layoutParams);
        // The step is stored as the view's tag; showCustomTooltip reads it back to choose text and
        // audio.
        if (stepIndex <= stepSize)
            view.setTag(mTourSteps.get(stepIndex));

        view.setElevation(1000);
        view.setZ(1000);
        view.setX(newX);

        // Scales y by windowHeight over the frame's current height, which returns y when the frame
        // has the full-display height set in onCreate, then subtracts the status bar. For y 500
        // with both heights 2000 and a 60 px status bar, the view sits at 440.
        float newFrameY = (getNewFrameY(matchLoc.y, frameLayout.getHeight(), windowHeight)) - statusBarHeight;
        view.setY(newFrameY);
        float newHeight = getNewHeight(size.y, windowHeight, mActivityViewGroup.getHeight());
        view.setFocusable(true);
        view.setEnabled(true);
        view.setId(8);
        isViewFound = true;

        // isTouchAble is set and isProcessing cleared only after the view, dim layer and tooltip
        // are added, so processImage skips frames from then until the step is touched.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myWindowCallBacks.setFinishGuide(false);
                frameLayout.removeAllViews();
                frameLayout.addView(view);
                // drawRect is the highlight in frame coordinates; it cuts the hole in the dim
                // layer and positions the tooltip.
                Rect drawRect = new Rect(newX, (int) newFrameY, size.x + newX, size.y + (int) newFrameY);

                addOpacityOverlay(drawRect);


                showCustomTooltip(view, drawRect);
                isTouchAble = true;
                isProcessing = false;
                view.callOnClick();
            }
        });


    }

    /**
     * Full-screen image view used as the dim layer, at alpha 0 when hidden and 0.5 while a
     * highlight is shown.
     */
    AppCompatImageView mImageOverlay;

    /**
     * Paints black over the whole drawable except rect; with the image view at alpha 0.5, this
     * dims everything but the highlighted area. It is built with a null bitmap.
     */
    class SelectionDrawable extends BitmapDrawable {

        private Path mSelection = new Path();
        private Rect rect;

        public SelectionDrawable(Resources res, Bitmap bitmap, Rect rect) {
            super(res, bitmap);
            this.rect = rect;


        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            Paint maskPaint = new Paint();
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setColor(Color.TRANSPARENT);

            Path workingPath = new Path();

            RectF selectionRect = new RectF(rect.left, rect.top, rect.right,
                    rect.bottom);

            Matrix matrix = new Matrix();
            workingPath.addRect(selectionRect, Path.Direction.CCW);
            // mSelection is a field, so each draw appends the same rectangle again, and the clear
            // area stays rect.
            mSelection.addPath(workingPath, matrix);

            canvas.drawPath(mSelection, maskPaint);

            // Darken everything except the selected rectangle
            canvas.clipPath(mSelection, Region.Op.DIFFERENCE);

            canvas.drawColor(Color.BLACK);

        }
    }

    /**
     * Shows the dim layer with a hole at rect, which must be in the overlay frame's coordinates,
     * as drawRect is.
     */
    private void addOpacityOverlay(Rect rect) {

        mImageOverlay.setAlpha(0.5f);
        mImageOverlay.setBackground(null);

        mImageOverlay.setBackground(new SelectionDrawable(getResources(), null, rect));
    }

    private void removeOpacityOverlay() {
        mImageOverlay.setAlpha(0f);
        mImageOverlay.setBackground(null);
    }

    private int imageWidth;
    private int imageHeight;

    /**
     * Builds a red rounded label for the highlighted view and attaches it into frameLayout with
     * Tooltip. The step comes from the anchor's tag, so drawView must set that tag first; its
     * step_settings JSON is parsed with Gson to reach the shape list.
     */
    private void showCustomTooltip(@NonNull View anchor, Rect rect) {
        TextView tvToolTip = new TextView(OverlayViewService.mActivity);

        TourSteps tourSteps = (TourSteps) anchor.getTag();

        StepSetting stepSetting = new Gson().fromJson(tourSteps.step_settings, StepSetting.class);

        ShapeList shapeHolder = null;
        // Only the first shape is used; an empty or absent list leaves shapeHolder null, so the
        // text falls back to the step title.
        if (stepSetting.getShapeList() != null && stepSetting.getShapeList().size() > 0)
            shapeHolder = stepSetting.getShapeList().get(0);

        tvToolTip.setPadding(20, 20, 20, 20);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.RED);
        gd.setStroke(8, Color.RED);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(20);

        tvToolTip.setBackground(gd);
        tvToolTip.setGravity(View.TEXT_ALIGNMENT_CENTER);
        RelativeLayout.LayoutParams tooltipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvToolTip.setLayoutParams(tooltipParams);
        tvToolTip.setGravity(Gravity.CENTER);
        // The label's maximum width is the last captured frame's width minus 50 px.
        tvToolTip.setMaxWidth(imageWidth - 50);
        tvToolTip.setTextColor(Color.WHITE);
        // position is the side code passed to Tooltip.anchor. It is 1 by default. When the
        // highlight's top is within 100 px of the frame's top, it becomes 3; it becomes 2 if, in
        // addition, the space below is under 100 px and the right edge lies inside the frame, and
        // 0 if the space below is under 100 px, the right edge does not lie inside the frame and
        // the left edge is beyond 100 px. For top 50 and bottom 1950 in a 2000 px high frame, with
        // right edge 1000 in a 1080 px wide frame, position is 2.
        int position = 1;
        if (rect.top < 100) {
            position = 3;
            if (frameLayout.getHeight() - rect.bottom < 100 && rect.right < frameLayout.getWidth()) {
                position = 2;
            } else if (frameLayout.getHeight() - rect.bottom < 100 && rect.left > 100) {
                position = 0;
            }

        } else
            position = 1;
        if (shapeHolder != null && shapeHolder.getInstructionText() != null && !shapeHolder.getInstructionText().isEmpty())
            tvToolTip.setText(shapeHolder.getInstructionText());
        else {

            tvToolTip.setText(tourSteps.step_title);
        }
        playAudio(tourSteps);

        Tooltip tooltip = new Tooltip.Builder(OverlayViewService.mActivity)
                .anchor(anchor, position)
                .content(tvToolTip)
                .into(frameLayout)
                .autoAdjust(true)
                .cancelable(false)
                .withTip(new Tooltip.Tip(35, 30, Color.RED))
                .show();
        tooltip.setTag(anchor.getTag());
    }

    /**
     * Stops any clip still playing, then plays the step's audio address with the user's CDN
     * signature appended as plain text.
     */
    private void playAudio(TourSteps tourSteps) {
        mMediaPlayer.stopMediaPlayer();
        mMediaPlayer.playAudio(tourSteps.step_audio + appSessionManager.getUser().cdnSignature);
    }

    /**
     * Proportional scaling, computed in float as value times new size over old size; 200 with 2000
     * over 1000 gives 400.
     */
    private float getNewHeight(float oldViewHeight, float newCanvasHeight, float oldCanvasHeight) {
        return (oldViewHeight * newCanvasHeight) / oldCanvasHeight;
    }

    /**
     * Scales x from oldWidth to windowWidth; drawView passes windowWidth as oldWidth, so the
     * result equals x.
     */
    private float getNewX(float x, float oldWidth) {
        return ((x * windowWidth) / (oldWidth));

    }

    /**
     * In drawView the first argument is a y coordinate; it returns x times newHeight over
     * oldHeight in float.
     */
    private float getNewFrameY(float x, float oldHeight, float newHeight) {
        return ((x * newHeight) / (oldHeight));

    }

    /**
     * Same formula as getNewFrameY: x times newHeight over oldHeight.
     */
    private float getNewPoints(float x, float oldHeight, float newHeight) {
        return ((x * newHeight) / (oldHeight));

    }

    /**
     * Scales y from oldHeight to windowHeight; drawView passes windowHeight as oldHeight, so the
     * result equals y.
     */
    private float getNewY(float y, float oldHeight) {
        return ((y * windowHeight) / (oldHeight));
    }

    /**
     * Activity whose window receives the highlight and the wrapping callback. It is static, is
     * given no non-null value in this class, and is clearable by stopService. drawView,
     * showLoadingBar and userInteraction use it without a null check, so it must be set before a
     * lookup starts.
     */
    public static Activity mActivity;
    /**
     * Overlay window parameters, replaced by each call to either of the two parameter builders.
     */
    private WindowManager.LayoutParams params;
    ViewGroup mActivityViewGroup;
    ConstraintLayout mProgressBar;
    /**
     * Inner frame at full display size that holds the highlight view and the tooltip.
     */
    InterceptTouchFrameLayout frameLayout;

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    public Handler getHandler() {
        return handler;
    }

    public interface matchTemplate {
        void onFetchNewImage(Bitmap mOldBitmap);
    }


    /**
     * Handles one PNG frame on a new thread per call, so decoding and comparing do not hold the
     * caller's thread; findImage is synchronized, so these threads take turns. Frames are dropped
     * while a step waits for its touch or after the last step. A frame that fails to decode makes
     * findImage throw, and that exception is only logged.
     */
    public void processImage(final byte[] png) {

        new Thread() {
            @Override
            public void run() {
                try {
                    if (stepIndex < stepSize && !isTouchAble) {
                        Log.e(getClass().getSimpleName(), "writing out screenshot");
                        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                        findImage(bitmap);

                        Log.e(getClass().getSimpleName(), "writing out screenshot");
                    }

                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(),
                            "Exception writing out screenshot", e);
                }
            }
        }.start();


    }

    /**
     * Writes the PNG bytes to a file named after the current time in milliseconds, inside the
     * app's private "local" directory, syncs it to disk and asks the media scanner to index it.
     * getDir creates the directory when it is absent; a write error is logged and the file is then
     * not scanned.
     */
    public void saveImage(byte[] png) {

        String fileName = System.currentTimeMillis() + ".png";

        File mydir = this.getDir("local", Context.MODE_PRIVATE);
        File fileWithinMyDir = null;
        if (mydir.exists()) {
            fileWithinMyDir = new File(mydir, fileName);
        }

        try {
            FileOutputStream fos = new FileOutputStream(
                    fileWithinMyDir);
            fos.write(png);
            fos.flush();
            fos.getFD().sync();
            fos.close();

            MediaScannerConnection.scanFile(OverlayViewService.this,
                    new String[]{fileWithinMyDir.getAbsolutePath()}, new String[]{"image/png"}, null);

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(),
                    "Exception writing out screenshot", e);
        }

    }


    /**
     * Callback that MyWindowCallBacks receives in drawView, taking a MotionEvent; the
     * userInteraction field implements it.
     */
    public interface UserInteraction {
        void onUserInteraction(MotionEvent ev);
    }

    /**
     * Ends the projection, releases the virtual display, quits the capture thread and closes
     * ImageTransmogrifier. Setting projection to null makes later calls do nothing, so
     * userInteraction, stopService and onDestroy can each call it.
     */
    private void stopCapture() {
        if (projection != null) {
            projection.stop();
            vdisplay.release();
            handlerThread.quit();
            imageTransmogrifier.close();
            projection = null;

        }
    }

    /**
     * Puts the activity's own window callback back, then clears the static activity reference and
     * step state after the guide ends.
     */
    private void stopService() {
        // stopSelf only asks the system to stop the service; the rest of this method still runs
        // right away.
        stopCapture();
        stopSelf();
        // The original callback goes back only while the wrapper is still installed, so a callback
        // set by anything else in the meantime is left in place.
        if (mActivity != null && mActivity.getWindow().getCallback() == myWindowCallBacks) {
            mActivity.getWindow().setCallback(mCallback);
        }
        mActivity = null;
        stepIndex = 0;
        isViewFound = false;
        Toast.makeText(getApplicationContext(), "Guide finish", Toast.LENGTH_SHORT).show();
        mMediaPlayer = null;

    }


    /**
     * Template variant that posts to the "find" endpoint. Unlike the step-id variant, it shows no
     * loading bar and does not raise isProcessing itself; its reply is parsed on the main thread.
     */
    private void getCoordinate(MultipartBody.Part file, MultipartBody.Part template) {

        if (mCloud != null) {
            mCloud.getTemplateCoordinate(cvApiUrl() + "find", file, template)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<Object>() {


                @Override
                public void onSuccess(Object responseBody) {
                    Log.e("response", responseBody.toString());
                    String json = new Gson().toJson(responseBody);
                    parseJson(json);
                }

                @Override
                public void onError(Throwable e) {
                    isProcessing = false;
                    Log.e("Error", "Error : " + e.getMessage());
                }
            });
        }

    }

    /**
     * Shows the spinner and switches the overlay to the touch-taking parameters; the work is
     * posted to mActivity's UI thread because the caller is a frame thread.
     */
    private void showLoadingBar() {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
                mWindowManager.updateViewLayout(mFrameView, getDisableTouchBackgroundParam());

            }
        });


    }

    /**
     * Hides the spinner and lets touches pass through again; the step lookup calls it after both
     * success and error.
     */
    private void disableLoadingBar() {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                mWindowManager.updateViewLayout(mFrameView, getEnableTouchBackgroundParam());

            }
        });


    }

    /**
     * Posts the grayscale screen and the step id to "find/step"; the request runs on a new thread
     * and the reply arrives on the main thread. onSuccess parses before hiding the loading bar, so
     * the highlight is built while touches are still held, and onError clears isProcessing so the
     * next stable frame retries.
     */
    private void getCoordinate(MultipartBody.Part file, String step_id) {

        if (mCloud != null) {
            isProcessing = true;
            showLoadingBar();
            mCloud.getCoordinateByStepId(cvApiUrl() + "find/step", file, step_id)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<Object>() {


                @Override
                public void onSuccess(Object responseBody) {
                    String json = new Gson().toJson(responseBody);
                    parseJson(json);
                    disableLoadingBar();
                }

                @Override
                public void onError(Throwable e) {
                    isProcessing = false;
                    Log.e("Error", "Error : " + e.getMessage());
                    disableLoadingBar();
                }
            });
        }

    }


    /**
     * Expects an object with an optional boolean "error" and data.detected holding x, y, w, h,
     * screen_w and screen_h. An error reply, a missing object, or a zero width or height clears
     * isProcessing without drawing, so the next stable frame sends another lookup.
     */
    private void parseJson(String json) {

        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.optBoolean("error")) {
                isProcessing = false;
                return;
            }
            JSONObject data = jsonObject.getJSONObject("data");

            JSONObject detected = data.getJSONObject("detected");
            Point point = new Point(detected.optInt("x"), detected.optInt("y"));
            Point size = new Point(detected.optInt("w"), detected.optInt("h"));

            int screen_w = detected.optInt("screen_w");
            int screen_h = detected.optInt("screen_h");

            if (size.x > 0 && size.y > 0) {
                // Set before drawView so no new lookup starts while the highlight is being built.
                isViewDrawn = true;
                // Scale the detected area from the server's screen size to this display
                point.x = (point.x * windowWidth) / screen_w;
                point.y = (point.y * windowHeight) / screen_h;

                // Multiplying before dividing keeps integer precision: x 540 on a 1080 wide server
                // screen becomes 720 on a 1440 wide display, and w 200 becomes 266 after
                // truncation.
                size.x = (size.x * windowWidth) / screen_w;
                size.y = (size.y * windowHeight) / screen_h;

                drawView(point, size);
            }
            isProcessing = false;
            Log.e("json", jsonObject + "");
        } catch (JSONException e) {
            e.printStackTrace();
            isProcessing = false;
        }
    }
}
