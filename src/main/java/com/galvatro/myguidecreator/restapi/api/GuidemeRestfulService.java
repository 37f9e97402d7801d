/*
 * Sets up one process-wide service that configures the shared GuidemeServices singleton for
 * Guideme calls. It picks the base URL, seeds a static header builder, builds an OkHttp client
 * whose interceptor stamps every outgoing request with a snapshot of those headers and logs the
 * exchange, then hands the client to GuidemeServices and has it build the Retrofit API. Callers
 * change the headers of later requests through the synchronized setters, which share one lock with
 * the interceptor's snapshot step. getService exposes the configured GuidemeServices.
 */
package com.galvatro.myguidecreator.restapi.api;

import android.content.Context;
import android.util.Log;

import com.galvatro.myguidecreator.util.commonUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * REST service with OkHttp.
 */
public class GuidemeRestfulService {
    private static final String GUIDEME_API_BASE_URL = "https://api-stage.service.example/";
    private static final String HEADER_APP_KEY = "AppKey";
    private static final String HEADER_ACCESS_TOKEN_KEY = "AccessToken";
    private static final String HEADER_APP_KEY_VALUE = "YOUR_APP_KEY";
    private static final String HEADER_REFRESH_TOKEN_KEY = "RefreshToken";
    private static final String HEADER_JWT_TOKEN_KEY = "Authorization";
    private static final String HEADER_CONTENT_TYPE_KEY = "Content-Type";
    private static final String HEADER_CONTENT_TYPE_MULTIPART_VALUE= "multipart/form-data";
    private static final String HEADER_CONTENT_TYPE_VALUE= "application/json";

    /**
     * Volatile so that the unlocked first check in getInstance sees either null or a fully
     * constructed instance.
     */
    private static volatile GuidemeRestfulService sGuidemeRestfulService;

    private GuidemeServices mGuidemeServices;
    private OkHttpClient mClient;
    private Interceptor mDefaultInterceptor;

    /**
     * Shared by every request: the interceptor rebuilds headers from it each time, so a setter
     * call changes all later requests but not ones already sent. Setters and the interceptor hold
     * this service's lock while they use it.
     */
    private static Headers.Builder sHeaderBuilder = new Headers.Builder();

    private GuidemeRestfulService(Context context) {
        initRestfulService(context);
    }

    /**
     * Get the single instance of GuidemeRestfulService.
     *
     * @param context A context
     * @return A GuidemeRestfulService
     */
    public static GuidemeRestfulService getInstance(Context context) {
        if (sGuidemeRestfulService == null) {
            // Locks on GuidemeServices.class, the same monitor GuidemeServices.getInstance takes.
            // The constructor calls that method while holding the lock, which works because Java
            // monitors are reentrant. Only the first caller's context reaches initialization, and
            // later contexts are ignored.
            synchronized (GuidemeServices.class) {
                if (sGuidemeRestfulService == null) {
                    sGuidemeRestfulService = new GuidemeRestfulService(context);
                }
            }
        }
        return sGuidemeRestfulService;
    }

    private void initRestfulService(Context context) {

        mGuidemeServices = GuidemeServices.getInstance();
        // A guideme.api.url system property overrides the built-in base URL. Retrofit rejects a
        // base URL whose path does not end in a slash.
        mGuidemeServices.setEndpoint(System.getProperty("guideme.api.url", GUIDEME_API_BASE_URL));
        // Must come before initHttpClient, which adds mDefaultInterceptor to the client builder
        // and would otherwise receive null.
        initDefaultInterceptor(context);
        initHttpClient(context);
        // The client must be set before initRestAPI, because Retrofit takes mClient when it is
        // built there. The interceptor is already part of mClient, so the addInterceptor call that
        // follows only checks that a client was set.
        mGuidemeServices.setHttpClient(mClient);
        mGuidemeServices.addInterceptor(mDefaultInterceptor);
        mGuidemeServices.initRestAPI();
    }

    /**
     * A default HTTP client.
     */
    private void initHttpClient(Context context) {
        // The interceptor is registered as an application interceptor, so it runs once per call.
        // Connect, read and write each time out after 120 seconds.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(mDefaultInterceptor)
                .connectTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS);

        mClient = okHttpClientBuilder.build();

    }

    /**
     * Initial the default header.
     */
    private void initDefaultHeaderBuilder() {

        // Set once here. Because the builder persists, every request carries this app key.
        sHeaderBuilder.set(HEADER_APP_KEY, HEADER_APP_KEY_VALUE);
    }


    /**
     * Headers.Builder.set replaces any existing value for the name, so repeated calls keep a
     * single AccessToken header. OkHttp rejects a null value with a NullPointerException.
     */
    public synchronized void setHeaderAccessTokenKey(String accessTokenKey) {
        sHeaderBuilder.set(HEADER_ACCESS_TOKEN_KEY, accessTokenKey);
    }

    public synchronized void setHeaderRefreshTokenKey(String refreshTokenKey) {
        sHeaderBuilder.set(HEADER_REFRESH_TOKEN_KEY, refreshTokenKey);
    }

    public synchronized void setHeaderAPPLICATION_JSON() {
        sHeaderBuilder.set(HEADER_CONTENT_TYPE_KEY, HEADER_CONTENT_TYPE_VALUE);
    }

    /**
     * Replaces any earlier Authorization value and takes effect from the next request the
     * interceptor builds.
     */
    public synchronized void setJWTTOKEN(String jwtToken) {
        sHeaderBuilder.set(HEADER_JWT_TOKEN_KEY, jwtToken);
    }

    /**
     * Both removals run under one lock, so the interceptor never snapshots a state where only one
     * has been removed. Afterwards requests carry no Content-Type header until
     * setHeaderAPPLICATION_JSON or setHeaderContentTypeMultipartValue is called again. AppKey,
     * Apikey, AccessToken and RefreshToken remain.
     */
    public synchronized void removeJWTTOKEN() {
        sHeaderBuilder.removeAll(HEADER_JWT_TOKEN_KEY);
        sHeaderBuilder.removeAll(HEADER_CONTENT_TYPE_KEY);
    }

    /**
     * Add the test API key header.
     */
    private void initTestHeaderBuilder() {

        // Added at init alongside the app key and left alone by removeJWTTOKEN, so it stays on
        // every request.
        sHeaderBuilder.set("Apikey", "YOUR_API_KEY");

    }

    /**
     * Copy of the headers with credential values masked, for logging.
     */
    private static Headers redactHeaders(Headers headers) {
        // Works on a copy from newBuilder, so the request that is actually sent keeps the real
        // values. For each of the five credential names present, set replaces all its values with
        // one masked value. For example, Authorization plus Content-Type come back as
        // Authorization: <redacted> and the original Content-Type. OkHttp matches header names
        // without regard to case.
        Headers.Builder builder = headers.newBuilder();
        for (String name : new String[]{HEADER_JWT_TOKEN_KEY, HEADER_ACCESS_TOKEN_KEY,
                HEADER_REFRESH_TOKEN_KEY, HEADER_APP_KEY, "Apikey"}) {
            if (headers.get(name) != null) {
                builder.set(name, "<redacted>");
            }
        }
        return builder.build();
    }

    /**
     * Initial the default Interceptor.
     *
     * @param context A context
     */
    private void initDefaultInterceptor(final Context context) {

        // Seeds the shared builder before the interceptor exists, so even the first request
        // carries both keys.
        initDefaultHeaderBuilder();
        initTestHeaderBuilder();

        mDefaultInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                try {
                    Request request = chain.request();

                    if (sHeaderBuilder != null) {
                        okhttp3.Request.Builder requestBuilder = request.newBuilder();
                        // Uses the same monitor as the synchronized setters, so build copies the
                        // headers only between whole setter calls, never during one.
                        synchronized (GuidemeRestfulService.this) {
                            // headers replaces every header already on the request with the
                            // snapshot, so only values from the shared builder are sent.
                            requestBuilder.headers(sHeaderBuilder.build());
                        }
                        request = requestBuilder.build();
                    }

                    // Elapsed time runs from here to t2, covering the request logging and proceed.
                    // A difference of 250,000,000 ns is printed as 250.0ms.
                    long t1 = System.nanoTime();
                    if (commonUtil.isLogEnabled)
                        Log.d("message", String.format("Sending request %s on %s%n%s",
                                request.url(), chain.connection(), redactHeaders(request.headers())));

                    if (commonUtil.isLogEnabled) {
                        Log.d("message", "METHOD TYPE ==>> " + request.method());

                    }

                    // Logging reads the masked copy, while the request passed to proceed keeps the
                    // real credentials.
                    Headers requestHeaders = redactHeaders(request.headers());
                    if (commonUtil.isLogEnabled) {
                        Log.d("message", "REQUEST HEADERS ==>> " + requestHeaders.size());

                        for (String s : requestHeaders.names()) {
                            Log.d("message", s + " : " + requestHeaders.get(s));
                        }

                    }

                    if (request.body() != null) {
                        if (commonUtil.isLogEnabled)
                            Log.d("message", "BODY: " + request.body().toString());
                    }

                    Response response = chain.proceed(request);

                    long t2 = System.nanoTime();
                    // Locale.US keeps a dot as the decimal separator. Response headers are printed
                    // as received, without masking.
                    if (commonUtil.isLogEnabled)
                        Log.d("message", String.format(Locale.US,
                                "Received response for %s in %.1fms%n%s", response.request().url(),
                                (t2 - t1) / 1e6d, response.headers()));

                    Headers headers = response.headers();
                    if (commonUtil.isLogEnabled) {
                        Log.d("message", "RESPONSE HEADERS ==>> " + headers.size());

                        for (String s : headers.names()) {
                            Log.d("message", s + " : " + headers.get(s));
                        }
                    }
                    if (response.body() != null) {
                        // Only toString is called on the body, never string or bytes, so the
                        // stream is left unread for Retrofit to convert.
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            if (commonUtil.isLogEnabled)
                                Log.d("message", "BODY: " + responseBody.toString());
                        }

                    }

                    return response;
                } catch (Exception ex) {
                    // Besides failures from proceed, an exception from the header snapshot or from
                    // logging also ends up here.
                    if (commonUtil.isLogEnabled)
                        Log.e("Error","Exception caught ==>> " + ex.getMessage());
                    // An IOException from proceed reaches the caller as it is; any other failure
                    // as an IOException with it as the cause.
                    throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
                }

            }
        };
    }


    /**
     * Get the GuidemeServices.
     *
     * @return A GuidemeServices
     */
    public GuidemeServices getService() {
        // Returns the same object that GuidemeServices.getInstance returns. Through this path its
        // endpoint, client and API are set before it is handed out.
        return mGuidemeServices;
    }

    /**
     * Set the multipart Content-Type header.
     */
    public synchronized void setHeaderContentTypeMultipartValue() {
        // Replaces any JSON Content-Type, since set keeps one value per name. It remains on later
        // requests until it is changed or removed by removeJWTTOKEN.
        sHeaderBuilder.set(HEADER_CONTENT_TYPE_KEY, HEADER_CONTENT_TYPE_MULTIPART_VALUE);
    }
}
