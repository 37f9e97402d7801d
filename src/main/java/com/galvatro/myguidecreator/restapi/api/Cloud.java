/*
 * Declares the asynchronous client calls for sign-in, tours, steps, tokens, images and coordinate
 * lookups, each answering with one rx Single that emits either a single value or an error.
 * GuidemeCloudImpl implements it and builds every Single with Single.create, so nothing is sent
 * until something subscribes, and each subscription sends its own request. The interface has no
 * access modifier, so only code in the same package can name it.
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

import rx.Single;

interface Cloud {
    Single<LogInResponse> loginUser(LogInBody logInBody);

    Single<LogInResponse> getLoginByJWT(LogInBody logInBody);

    /**
     * GuidemeCloudImpl passes limit, offset, organizationId and searchText unchanged to the
     * service call; unlike GuidemeAPI's list call, there is no published-guides argument here.
     */
    Single<TourListApiObject> getTourList(int limit, int offset, String organizationId, String searchText);

    Single<TourApiResponse> getTourDetailInfo(String tourId);

    Single<TourPostApiResponse> postTour(TourPostBody requestBody);

    Single<StepPostApiResponse> postStep(StepPostBody stepPostBody);

    Single<TokenApiResponse> getAccessTokenApi();

    Single<StepImageUploadApiResponse> postStepImageUpload(RequestBody body);

    Single<TourUnlockApiResponse> postTourUnlock(TourUnlockBody tourUnlockBody);

    Single<TourDeleteApiResponse> postTourDelete(TourDeleteBody tourDeleteBody);

    Single<StepDeleteApiResponse> postStepDelete(StepDeleteBody stepDeleteBody);

    Single<TourPublishApiResponse> postTourPublish(TourPublishBody tourPublishBody);

    Single<TourEditApiResponse> getEditSearch(TourEditBody tourEditBody);

    /**
     * The Single emits the raw ResponseBody, which the subscriber must read and then close to
     * release the connection.
     */
    Single<ResponseBody> getImage(String urlText);

    /**
     * url is passed through unchanged to the service call, and both parts travel as multipart
     * fields.
     */
    Single<Object> getTemplateCoordinate(String url, MultipartBody.Part image, MultipartBody.Part template);

    /**
     * Unlike getTemplateCoordinate, the step is named by a plain string id rather than by a second
     * multipart part.
     */
    Single<Object> getCoordinateByStepId(String url, MultipartBody.Part image, String step_id);
}
