/*
 * Holds one shared Retrofit client for the Guideme API and wraps each endpoint in a method that
 * enqueues the call asynchronously with the caller's callback. Setup has an order: setEndpoint and
 * setHttpClient store values that only initRestAPI reads. Until initRestAPI has run, mGuidemeAPI
 * is null, so any wrapper called earlier throws a NullPointerException. In this document
 * GuidemeRestfulService performs that setup.
 */
package com.galvatro.myguidecreator.restapi.api;

import android.util.Log;

import com.galvatro.myguidecreator.restapi.model.LogInBody;
import com.galvatro.myguidecreator.restapi.model.LogInResponse;
import com.galvatro.myguidecreator.restapi.model.StepDeleteApiResponse;
import com.galvatro.myguidecreator.restapi.model.StepDeleteBody;
import com.galvatro.myguidecreator.restapi.model.StepImageUploadApiResponse;
import com.galvatro.myguidecreator.restapi.model.StepPostApiResponse;
import com.galvatro.myguidecreator.restapi.model.StepPostBody;
import com.galvatro.myguidecreator.restapi.model.TokenApiResponse;
import com.galvatro.myguidecreator.restapi.model.TourApiResponse;
import com.galvatro.myguidecreator.restapi.model.TourDeleteApiResponse;
import com.galvatro.myguidecreator.restapi.model.TourDeleteBody;
import com.galvatro.myguidecreator.restapi.model.TourEditApiResponse;
import com.galvatro.myguidecreator.restapi.model.TourEditBody;
import com.galvatro.myguidecreator.restapi.model.TourListApiObject;
import com.galvatro.myguidecreator.restapi.model.TourPostApiResponse;
import com.galvatro.myguidecreator.restapi.model.TourPostBody;
import com.galvatro.myguidecreator.restapi.model.TourPublishApiResponse;
import com.galvatro.myguidecreator.restapi.model.TourPublishBody;
import com.galvatro.myguidecreator.restapi.model.TourUnlockApiResponse;
import com.galvatro.myguidecreator.restapi.model.TourUnlockBody;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit service for Guideme.
 */
public class GuidemeServices {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile GuidemeServices sGuidemeServices;

    /**
     * Retrofit proxy created by initRestAPI, and null before that.
     */
    private GuidemeAPI mGuidemeAPI;

    private Gson gson;

    private String mApiBaseUrl;
    private OkHttpClient mClient;

    private GuidemeServices() {
        // Lenient mode lets Gson accept JSON that strict parsing rejects, such as unquoted names
        // or single-quoted strings.
        gson = new GsonBuilder().setLenient()
                .create();
    }

    /**
     * Get the single instance of the GuidemeServices.
     *
     * @return A GuidemeServices.
     */
    public static GuidemeServices getInstance() {
        if (sGuidemeServices == null) {
            synchronized (GuidemeServices.class) {
                // Shares the GuidemeServices.class monitor with GuidemeRestfulService.getInstance,
                // which calls this method while already holding it.
                if (sGuidemeServices == null) {
                    sGuidemeServices = new GuidemeServices();
                }
            }
        }
        return sGuidemeServices;
    }

    public void setEndpoint(String apiEndpoint) {
        // Only read by initRestAPI, so a later change has no effect until initRestAPI runs again.
        mApiBaseUrl = apiEndpoint;
    }

    public void initRestAPI() {

        // Retrofit.Builder rejects a null base URL or client, so both setters must have run first.
        // Gson here decodes responses into the model types declared by GuidemeAPI.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(mApiBaseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(mClient)
                .build();

        // Calling initRestAPI again replaces the proxy. Calls already enqueued finish on the old
        // one.
        mGuidemeAPI = retrofit.create(GuidemeAPI.class);
    }

    /**
     * Set the HTTP client.
     *
     * @param client An HTTP client
     */
    public void setHttpClient(OkHttpClient client) {
        // Only stored here; Retrofit picks it up at the next initRestAPI.
        mClient = client;
    }


    public void loginUser(LogInBody logInBody, Callback<LogInResponse> callback) {
        // Each wrapper creates a fresh single-use Call and enqueues it, so the method returns at
        // once. On Android, Retrofit delivers the callback on the main thread.
        mGuidemeAPI.getLogin(logInBody).enqueue(callback);
    }

    public void getLoginByJWT(LogInBody logInBody, Callback<LogInResponse> callback) {
        mGuidemeAPI.getLoginByJWT(logInBody).enqueue(callback);
    }

    public void getAllTourList(int limit, int offset, String organizationId, String searchText,
                               Callback<TourListApiObject> callback) {

        // The fourth argument is fixed to the string "1", and callers cannot change it.
        mGuidemeAPI.getAllTourList(limit, offset, organizationId, "1", searchText).enqueue(callback);
    }

    public void getTourDetailInfo(String tourId, Callback<TourApiResponse> callback) {

        mGuidemeAPI.getTourDetailInfo(tourId).enqueue(callback);
    }

    public void getTemplateCoordinate(String url, MultipartBody.Part file,
                                      MultipartBody.Part template, Callback<Object> callback) {

        // With Object as the result type, Gson yields maps, lists, strings, booleans and numbers
        // as Double, so callers must cast or walk that structure.
        mGuidemeAPI.getTemplateCoordinate(url, file, template).enqueue(callback);
    }

    public void getCoordinateByStepId(String url, MultipartBody.Part file,
                                      String step_id, Callback<Object> callback) {

        // Has the same untyped result as getTemplateCoordinate, and step_id is passed through
        // unchanged.
        mGuidemeAPI.getCoordinateStepId(url, file, step_id).enqueue(callback);
    }

    public void getPostTourDetail(TourPostBody tourPostBody, Callback<TourPostApiResponse> callback) {

        mGuidemeAPI.getPostTour(tourPostBody).enqueue(callback);
    }

    public void getPostStepDetail(StepPostBody stepPostBody, Callback<StepPostApiResponse> callback) {

        mGuidemeAPI.getPostSteps(stepPostBody).enqueue(callback);
    }

    public void getAccessTokenApiInfo(Callback<TokenApiResponse> callback) {
        mGuidemeAPI.getAccessTokenApi().enqueue(callback);
    }

    public void postImageUploadInfo(RequestBody file, Callback<StepImageUploadApiResponse> callback) {
        // The RequestBody is passed through unchanged, so the caller chooses its media type.
        mGuidemeAPI.postImageUploadTour(file).enqueue(callback);
    }

    public void getTourUnlockDetail(TourUnlockBody tourUnlockBody,
                                    Callback<TourUnlockApiResponse> callback) {
        mGuidemeAPI.getTourUnlock(tourUnlockBody).enqueue(callback);
    }

    public void getDeleteTourDetail(TourDeleteBody tourDeleteBody, Callback<TourDeleteApiResponse> callback) {

        mGuidemeAPI.deleteTour(tourDeleteBody).enqueue(callback);
    }

    public void getDeleteStepDetail(StepDeleteBody stepDeleteBody, Callback<StepDeleteApiResponse> callback) {

        mGuidemeAPI.deleteStep(stepDeleteBody).enqueue(callback);
    }

    public void getTourPublishDetail(TourPublishBody tourPublishBody, Callback<TourPublishApiResponse> callback) {

        mGuidemeAPI.getTourPublish(tourPublishBody).enqueue(callback);
    }

    public void getTourEditDetail(TourEditBody tourEditBody, Callback<TourEditApiResponse> callback) {

        mGuidemeAPI.getEditSearch(tourEditBody).enqueue(callback);
    }

    public void addInterceptor(Interceptor interceptor) {
        // OkHttpClient cannot be changed once built, so this method adds nothing to the client. It
        // only logs an error when no client has been set and otherwise returns.
        if (mClient == null) {
            Log.e("Error","Please initialize HTTP client first!");
            return;
        }
    }

    public void getImage(String url,Callback<ResponseBody> callback){
        // Retrofit's built-in converters handle a ResponseBody result before Gson, so the raw
        // bytes reach the callback undecoded.
        mGuidemeAPI.getImage(url).enqueue(callback);
    }

}
