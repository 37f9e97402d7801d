/*
 * Describes the HTTP endpoints as a Retrofit interface: each method yields a Call that does
 * nothing until it is enqueued or executed, and Retrofit builds the request from the annotations.
 * Paths that start with a slash are resolved from the host root of the base URL. The two sign-in
 * paths have no leading slash and are appended to the base URL's own path, so both forms reach the
 * same place only when the base URL has no path. Bodies and answers are converted by whichever
 * converter the Retrofit instance was built with.
 */
package com.galvatro.myguidecreator.restapi.api;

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

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

interface GuidemeAPI {

    @POST("v3/user/signin")
    Call<LogInResponse> getLogin(@Body LogInBody logInBody);

    @POST("v3/user/keyservices/signin")
    Call<LogInResponse> getLoginByJWT(@Body LogInBody logInBody);

    /**
     * Retrofit leaves a query parameter out when its argument is null, so organization_id,
     * published_guides or search_text can each be dropped by passing null.
     */
    @GET("/v3/tour/list")
    Call<TourListApiObject> getAllTourList(@Query("limit") int limit,
                                           @Query("offset") int offset,
                                           @Query("organization_id") String organizationId,
                                           @Query("published_guides") String publishedGuides,
                                           @Query("search_text") String searchText);

    @GET("/v3/tour")
    Call<TourApiResponse> getTourDetailInfo(@Query("tour_id") String tourId);

    @POST("/v3/tour")
    Call<TourPostApiResponse> getPostTour(@Body TourPostBody tourPostBody);

    @POST("/v3/step")
    Call<StepPostApiResponse> getPostSteps(@Body StepPostBody stepPostBody);

    @GET("/v3/user/token")
    Call<TokenApiResponse> getAccessTokenApi();

    /**
     * The part name carries extra header text, so the generated Content-Disposition header also
     * declares the file name myfile.jpg. Every upload is sent under that same fixed name, whatever
     * the body holds.
     */
    @Multipart
    @POST("/v3/file/image")
    Call<StepImageUploadApiResponse> postImageUploadTour(@Part("image\"; filename=\"myfile.jpg\" ") RequestBody body);

    @POST("/v3/tour/unlock")
    Call<TourUnlockApiResponse> getTourUnlock(@Body TourUnlockBody tourUnlockBody);

    /**
     * Retrofit's plain DELETE annotation allows no request body, so the generic HTTP annotation
     * with hasBody set is used to send the delete body.
     */
    @HTTP(method = "DELETE", path = "/v3/tour", hasBody = true)
    Call<TourDeleteApiResponse> deleteTour(@Body TourDeleteBody tourDeleteBody);

    @HTTP(method = "DELETE", path = "/v3/step", hasBody = true)
    Call<StepDeleteApiResponse> deleteStep(@Body StepDeleteBody stepDeleteBody);

    @POST("/v3/tour/publish")
    Call<TourPublishApiResponse> getTourPublish(@Body TourPublishBody tourPublishBody);

    @PUT("/v3/tour")
    Call<TourEditApiResponse> getEditSearch(@Body TourEditBody tourEditBody);

    @GET
    Call<ResponseBody> getImage(@Url String urlText);

    @POST
    @Multipart
    Call<Object> getTemplateCoordinate(@Url String url, @Part MultipartBody.Part image, @Part MultipartBody.Part template);

    /**
     * step_id travels in the query string of this multipart POST, not as a form part.
     */
    @POST
    @Multipart
    Call<Object> getCoordinateStepId(@Url String url, @Part MultipartBody.Part image, @Query("step_id") String step_id);


}
