/*
 * Starts the SDK session. The Builder checks its inputs and creates the instance. The constructor
 * then registers activity lifecycle callbacks, sets up the cloud client and session store, signs a
 * JWT from the org key and secret, and logs in with it. A successful login stores the user and CDN
 * signature, swaps the JWT header for the user's access token, and launches the floating icon. The
 * lifecycle callbacks keep the overlay service pointed at the current activity, show the floating
 * view on resume and hide it on pause. IOException failures retry the login.
 */
package com.galvatro.myguidecreator.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galvatro.myguidecreator.FloatingViewService;
import com.galvatro.myguidecreator.MyGuideSDK;
import com.galvatro.myguidecreator.OverlayViewService;
import com.galvatro.myguidecreator.feature.details.activity.MGGuideDetailActivity;
import com.galvatro.myguidecreator.feature.home.view.MGHomeDialogActivity;
import com.galvatro.myguidecreator.restapi.api.GuidemeCloudImpl;
import com.galvatro.myguidecreator.restapi.model.LogInBody;
import com.galvatro.myguidecreator.restapi.model.LogInData;
import com.galvatro.myguidecreator.restapi.model.LogInResponse;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MyGuideApplication {

    /**
     * 30000 ms, that is 30 s between login attempts after a network failure.
     */
    private static final long LOGIN_RETRY_DELAY_MS = 30000;
    public static GuidemeCloudImpl mCloud;
    /**
     * Set from the logged-in user when login succeeds, and null before that.
     */
    public static String mCDNSignature;
    private static String mOrganizationId;
    private LogInData mLogInData;
    private Activity mActivity;
    private Application mApplication;
    private AppSessionManager appSessionManager;
    private long activityStopId = 0;
    View.OnClickListener listener;

    /**
     * Walks the view tree depth-first. For each leaf view it reads View's private mListenerInfo by
     * reflection and logs any ListenerInfo field holding a touch or click listener. The argument
     * must be a ViewGroup or the cast throws. A reflection failure on one child is swallowed and
     * the loop moves on.
     */
    private void logTouchListeners(View view) {

        ViewGroup viewGroup = (ViewGroup) view;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            try {
                // A ViewGroup with no children is neither entered nor inspected itself. Only leaf
                // views are checked.
                if( child instanceof ViewGroup){
                    ViewGroup childGroup = (ViewGroup) child;
                    if (childGroup.getChildCount() > 0) {
                        logTouchListeners(child);
                    }
                } else {
                    Class<?> viewClass = Class.forName("android.view.View");
                    Field listenerInfoField = viewClass.getDeclaredField("mListenerInfo");
                    if (listenerInfoField != null) {
                        listenerInfoField.setAccessible(true);
                    }

                    Object listenerInfo = listenerInfoField.get(child);

                    Class<?> listenerClass = Class.forName("android.view.View$ListenerInfo");
                    Field[] listenerFields = listenerClass.getDeclaredFields();

                    for (int j = 0; j < listenerFields.length; j++) {
                        if (listenerFields[j] != null && listenerInfo != null) {
                            // The touch test runs first, so a listener implementing both
                            // interfaces is logged only as a touch listener.
                            if (listenerFields[j].get(listenerInfo) instanceof View.OnTouchListener) {
                                Log.e("Touch listner", "Touch listener found");
                            } else if (listenerFields[j].get(listenerInfo) instanceof View.OnClickListener) {
                                Log.e("Touch OnClickListener", "OnClickListener listener found");
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

    }

    public static class Builder {
        private final Application application;
        private String writeKey;
        private String tag;
        private String secret;

        /**
         * The second key is kept as the JWT signing secret. INTERNET
         * permission and a non-blank org key are required.
         */
        public Builder(Context context, String org_key, String secret) {
            // The keys are stored before any check. The checks then run in order: null context,
            // INTERNET permission, application context, blank org key. Each failure throws
            // IllegalArgumentException.
            writeKey = org_key;
            this.secret = secret;
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            if (!commonUtil.hasPermission(context, Manifest.permission.INTERNET)) {
                throw new IllegalArgumentException("INTERNET permission is required.");
            }
            application = (Application) context.getApplicationContext();
            if (application == null) {
                throw new IllegalArgumentException("Application context must not be null.");
            }

            // isNullOrEmpty trims every char up to ' ', so a key made only of spaces or newlines
            // is rejected.
            if (commonUtil.isNullOrEmpty(writeKey)) {
                throw new IllegalArgumentException("writeKey must not be null or empty.");
            }
        }

        /**
         * Each call creates a new instance, and each instance registers its own lifecycle
         * callbacks and starts its own login.
         */
        public MyGuideApplication build() {
            return new MyGuideApplication(application, writeKey, secret);
        }
    }

    /**
     * Callbacks are registered before login starts. The login callback relies on appSessionManager
     * being set; mActivity stays null while no activity has been created.
     */
    private MyGuideApplication(Application application, String org_key, String secret) {

        Application.ActivityLifecycleCallbacks activityLifecycleCallback = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // mActivity is set only here, so it is the most recently created activity and stays
                // null until one exists.
                mActivity = activity;
                // findViewById searches the whole tree, but removeView detaches only a direct
                // child of the root, so a match found deeper down stays in place.
                ViewGroup activityView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                View view = activityView.findViewById(8);
                if (view != null) {
                    activityView.removeView(view);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Both the started and resumed callbacks set the overlay's activity, so it follows
                // whichever activity is in front.
                OverlayViewService.mActivity = activity;
                OverlayViewService.isActivityStopped = false;
                Log.e("Activity","onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                    // Showing on resume skips the SDK's home dialog and guide detail screens,
                    // while the pause callback hides the view for every activity.
                    if (FloatingViewService.getServiceObject() != null && !(activity instanceof MGHomeDialogActivity) && !(activity instanceof MGGuideDetailActivity)) {
                        FloatingViewService.getServiceObject().showView();
                    }
                    Log.e("Activity","onActivityResumed");
                    OverlayViewService.mActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.e("Activity","onActivityPaused");
                if (FloatingViewService.getServiceObject() != null) {
                    FloatingViewService.getServiceObject().hideView();
                }

            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.e("Activity","onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.e("Activity", "onActivityDestroyed");
            }

        };
        mApplication = application;
        application.registerActivityLifecycleCallbacks(activityLifecycleCallback);
        // mCloud must be set before createJWT, because the login call goes through it.
        mCloud = GuidemeCloudImpl.getInstance(application);
        appSessionManager = new AppSessionManager(application.getApplicationContext());
        createJWT(org_key, secret);
    }

    /**
     * Builds an HS256 token with org_key as its only claim and typ JWT in its header, then starts
     * the login if the compact token is non-empty. The secret's bytes are Base64-encoded first
     * because this jjwt signWith overload takes the key as a Base64 string. The secret must be
     * non-null.
     */
    private void createJWT(String org_key, String secret) {

        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);

        // getBytes uses the platform default charset, so the key bytes of a non-ASCII secret
        // depend on that charset.
        byte[] data = secret.getBytes();
        String secretBase64 = Base64.encodeToString(data, Base64.DEFAULT);

        Map<String, Object> claim = new HashMap<>();
        claim.put("org_key", org_key);

        Map<String, Object> header = new HashMap<>();
        header.put("typ", "JWT");

        JwtBuilder builder = Jwts.builder()
                .setHeader(header)
                .setClaims(claim)
                .signWith(SignatureAlgorithm.HS256,
                        secretBase64);

        Timber.d("===========");
        String jwt = builder.compact();
        Timber.e("===========");
        Timber.d("===========");

        if (jwt != null && !jwt.isEmpty()) {
            getLoginUserAccessToken(jwt);
        }
    }

    /**
     * Logs in with the JWT. The token travels as a header set on the shared REST service, while
     * the body fields are fixed. The request runs on a new thread and its result arrives on the
     * main thread, so the success branch may touch views.
     */
    private void getLoginUserAccessToken(String token) {
        LogInBody logInBody = new LogInBody();
        logInBody.email_id = "";
        logInBody.password = "";
        logInBody.keep_login = "0";
        logInBody.token = "string";


        // Both headers go on the shared service before the request is made, so they apply to this
        // call and to any other request sent while they are set.
        GuidemeCloudImpl.mGuidemeRestfulService.setJWTTOKEN(token);
        GuidemeCloudImpl.mGuidemeRestfulService.setHeaderAPPLICATION_JSON();

        mCloud.getLoginByJWT(logInBody).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<LogInResponse>() {
            @Override
            public void onSuccess(LogInResponse value) {

                mLogInData = value.data;
                // A response with no data or no user is dropped: nothing is stored, no icon is
                // launched and no retry happens.
                if (mLogInData != null && mLogInData.user != null) {
                    mCDNSignature = mLogInData.user.cdnSignature;
                    mOrganizationId = mLogInData.user.organizationId;

                    appSessionManager.saveUser(mLogInData.user);

                    // The JWT header is removed before the access token header is set, so later
                    // requests authenticate as the user and not with the org token.
                    GuidemeCloudImpl.mGuidemeRestfulService.removeJWTTOKEN();
                    GuidemeCloudImpl.mGuidemeRestfulService.setHeaderAccessTokenKey(mLogInData.user.accesstoken);

                    MyGuideSDK.launchMyGuideIcon(mApplication);
                    // If no activity has been created yet, mActivity is null. null fails both
                    // instanceof tests, so the view is shown.
                    if (FloatingViewService.getServiceObject() != null && !(mActivity instanceof MGHomeDialogActivity) && !(mActivity instanceof MGGuideDetailActivity)) {
                        FloatingViewService.getServiceObject().showView();
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.e("Error", "Error : " + error.getMessage());
                // A network failure sends the same login request again, with the same token, after
                // a pause. A rejected login is not sent again.
                if (error instanceof IOException) {
                    // Each retry calls this method again, so the headers are set afresh. Retries
                    // continue every 30 s, with no limit, while the failures stay IOExceptions.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> getLoginUserAccessToken(token), LOGIN_RETRY_DELAY_MS);
                }
            }
        });
    }


}
