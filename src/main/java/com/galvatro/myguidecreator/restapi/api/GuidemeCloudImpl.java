/*
 * Adapts callback-style service calls into rx Singles. Each method wraps one call on the shared
 * service object in Single.create and hands it a callback that turns the HTTP answer into
 * onSuccess or onError. One instance is created lazily and reused, and its constructor fills the
 * static service fields that every method reads. Most calls share emitBody, which treats any 2xx
 * status as success. The two login calls also check the body's code and data, and getTourList and
 * getImage log failures themselves. Unsuccessful answers become exceptions built by statusError,
 * and transport failures pass through unchanged.
 */
package com.galvatro.myguidecreator.restapi.api;

import android.content.Context;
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

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Single;
import rx.SingleSubscriber;

import timber.log.Timber;

public class GuidemeCloudImpl implements Cloud {
    /**
     * The Context given to the first getInstance call; contexts passed to later calls are ignored.
     */
    private Context mContext;
    /**
     * Volatile so that the unlocked read in getInstance sees a fully built instance published by
     * another thread.
     */
    private static volatile GuidemeCloudImpl sGuidemeCloudImpl;
    /**
     * Static, but set only by the constructor, which getInstance runs once; every call method
     * sends its request through it.
     */
    private static GuidemeServices mGuidemeServices;
    /**
     * Public and static, so other code can reach the restful service directly, but it stays null
     * until the first getInstance call.
     */
    public static GuidemeRestfulService mGuidemeRestfulService;

    @SuppressWarnings("WeakerAccess")
    private GuidemeCloudImpl(Context context) {
        this.mContext = context;
        mGuidemeRestfulService = GuidemeRestfulService.getInstance(context);
        mGuidemeServices = mGuidemeRestfulService.getService();
    }

    /**
     * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
     * second check inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static GuidemeCloudImpl getInstance(Context context) {
        if (sGuidemeCloudImpl == null) {
            synchronized (GuidemeCloudImpl.class) {
                if (sGuidemeCloudImpl == null) {
                    sGuidemeCloudImpl = new GuidemeCloudImpl(context);
                }
            }
        }
        return sGuidemeCloudImpl;
    }

    @Override
    public Single<LogInResponse> loginUser(LogInBody logInBody) {
        // The lambda runs on every subscription, so each subscriber triggers its own sign-in
        // request; the catch turns exceptions thrown synchronously by the service call into errors
        // for the subscriber.
        return Single.create(singleSubscriber -> {
            try {
                mGuidemeServices.loginUser(logInBody, new Callback<LogInResponse>() {
                    @Override
                    public void onResponse(Call<LogInResponse> call, Response<LogInResponse> response) {
                        // Only body codes 1000 and 1015 emit success. Any other answer emits an
                        // error joining status and reason (for example 401--Unauthorized).
                        if (response.isSuccessful() && response.body().data != null && response.body().code != 0) {
                            LogInResponse logInResponse = response.body();
                            if (response.body().code == 1000) {
                                singleSubscriber.onSuccess(logInResponse);
                            } else if (response.body().code == 1015) {
                                singleSubscriber.onSuccess(logInResponse);
                            } else {
                                singleSubscriber.onError(statusError(response));
                            }
                        } else {
                            // Unsuccessful responses carry no body
                            LogInResponse errorResponse = response.body();
                            // A successful response with null data or code 0 also lands here, with
                            // a body whose message is logged.
                            Timber.e("Failed to get logInBody ==>> "
                                    + (errorResponse != null ? errorResponse.message : response.code()));
                            singleSubscriber.onError(statusError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<LogInResponse> call, Throwable t) {
                        // Network and conversion failures reach the subscriber as they are.
                        Timber.e("logInBody API Response Failure ==>> " + t.getMessage());
                        singleSubscriber.onError(t);
                    }
                });


            } catch (Exception ex) {
                Timber.e(ex.getMessage());
                singleSubscriber.onError(ex);
            }
        });
    }

    @Override
    public Single<LogInResponse> getLoginByJWT(LogInBody logInBody) {
        // Built like loginUser, so it too sends one request per subscription and reports
        // exceptions thrown while starting the call as errors.
        return Single.create(singleSubscriber -> {
            try {
                mGuidemeServices.getLoginByJWT(logInBody, new Callback<LogInResponse>() {
                    @Override
                    public void onResponse(Call<LogInResponse> call, Response<LogInResponse> response) {
                        // Same acceptance rule as loginUser: only codes 1000 and 1015 emit
                        // success, and any other answer an error.
                        if (response.isSuccessful() && response.body().data != null && response.body().code != 0) {
                            LogInResponse logInResponse = response.body();
                            if (response.body().code == 1000) {
                                singleSubscriber.onSuccess(logInResponse);
                            } else if (response.body().code == 1015) {
                                singleSubscriber.onSuccess(logInResponse);
                            } else {
                                singleSubscriber.onError(statusError(response));
                            }
                        } else {
                            // Every rejected or empty response is logged as bad keys, whatever the
                            // HTTP status.
                            Log.e("MyGuide", "OrganizationKey Or SecretKey  Invalid");
                            // errorBody() is printed as an object rather than read as text, and it
                            // is null when the answer was a 2xx with no data or with code 0.
                            Timber.e("Failed to get logInBody ==>> " + response.errorBody());
                            singleSubscriber.onError(statusError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<LogInResponse> call, Throwable t) {
                        Timber.e("logInBody API Response Failure ==>> " + t.getMessage());
                        singleSubscriber.onError(t);
                    }
                });
            } catch (Exception ex) {
                Timber.e(ex.getMessage());
                singleSubscriber.onError(ex);

            }
        });


    }

    @Override
    public Single<TourListApiObject> getTourList(int limit, int offset, String organizationId, String searchText) {
        return Single.create(new Single.OnSubscribe<TourListApiObject>() {
            @Override
            public void call(SingleSubscriber<? super TourListApiObject> singleSubscriber) {
                mGuidemeServices.getAllTourList(limit, offset, organizationId, searchText, new Callback<TourListApiObject>() {
                    @Override
                    public void onResponse(Call<TourListApiObject> call, Response<TourListApiObject> response) {
                        // Only the HTTP status decides the outcome here: a 2xx answer emits its
                        // body with no check of any code inside it, unlike the login calls.
                        if (response.isSuccessful()) {
                            singleSubscriber.onSuccess(response.body());
                        } else {
                            Log.e("error", "Failed to getTourList Error code" + response.code());
                            singleSubscriber.onError(statusError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<TourListApiObject> call, Throwable t) {
                        Log.d("error", "getTourList API RESPONSE FAILURE");
                        singleSubscriber.onError(t);
                    }
                });
            }
        });
    }

    @Override
    public Single<TourApiResponse> getTourDetailInfo(String tourId) {
        return Single.create(new Single.OnSubscribe<TourApiResponse>() {
            @Override
            public void call(SingleSubscriber<? super TourApiResponse> singleSubscriber) {
                try {
                    mGuidemeServices.getTourDetailInfo(tourId, emitBody(singleSubscriber));
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public Single<Object> getTemplateCoordinate(String url, MultipartBody.Part image, MultipartBody.Part template) {
        return Single.create(new Single.OnSubscribe<Object>() {
            @Override
            public void call(SingleSubscriber<? super Object> singleSubscriber) {
                try {
                    // The url and both parts go unchanged to the service, and emitBody hands back
                    // whatever the converter produced, typed only as Object.
                    mGuidemeServices.getTemplateCoordinate(url, image, template, emitBody(singleSubscriber));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public Single<Object> getCoordinateByStepId(String url, MultipartBody.Part image, String step_id) {
        return Single.create(new Single.OnSubscribe<Object>() {
            @Override
            public void call(SingleSubscriber<? super Object> singleSubscriber) {
                try {
                    // step_id is passed as text alongside the single image part, and the answer
                    // again arrives untyped.
                    mGuidemeServices.getCoordinateByStepId(url, image, step_id, emitBody(singleSubscriber));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public Single<TourPostApiResponse> postTour(TourPostBody requestBody) {
        // Each of these one-line wrappers hands its argument to the matching service call and
        // leaves both outcomes entirely to emitBody.
        return Single.create(singleSubscriber -> mGuidemeServices.getPostTourDetail(requestBody, emitBody(singleSubscriber)));
    }

    @Override
    public Single<StepPostApiResponse> postStep(StepPostBody stepPostBody) {
        return Single.create(singleSubscriber -> mGuidemeServices.getPostStepDetail(stepPostBody, emitBody(singleSubscriber)));
    }

    @Override
    public Single<TokenApiResponse> getAccessTokenApi() {
        // Takes no argument; the token request is built entirely by the service call.
        return Single.create(singleSubscriber -> mGuidemeServices.getAccessTokenApiInfo(emitBody(singleSubscriber)));
    }

    @Override
    public Single<StepImageUploadApiResponse> postStepImageUpload(RequestBody body) {
        // body is passed untouched, so its media type and content are whatever the caller set.
        return Single.create(singleSubscriber -> mGuidemeServices.postImageUploadInfo(body, emitBody(singleSubscriber)));
    }

    @Override
    public Single<TourUnlockApiResponse> postTourUnlock(TourUnlockBody tourUnlockBody) {
        return Single.create(singleSubscriber -> mGuidemeServices.getTourUnlockDetail(tourUnlockBody, emitBody(singleSubscriber)));
    }

    @Override
    public Single<TourDeleteApiResponse> postTourDelete(TourDeleteBody tourDeleteBody) {
        return Single.create(singleSubscriber -> mGuidemeServices.getDeleteTourDetail(tourDeleteBody, emitBody(singleSubscriber)));
    }

    @Override
    public Single<StepDeleteApiResponse> postStepDelete(StepDeleteBody stepDeleteBody) {
        return Single.create(singleSubscriber -> mGuidemeServices.getDeleteStepDetail(stepDeleteBody, emitBody(singleSubscriber)));
    }

    @Override
    public Single<TourPublishApiResponse> postTourPublish(TourPublishBody tourPublishBody) {
        return Single.create(singleSubscriber -> mGuidemeServices.getTourPublishDetail(tourPublishBody, emitBody(singleSubscriber)));
    }

    @Override
    public Single<TourEditApiResponse> getEditSearch(TourEditBody tourEditBody) {
        return Single.create(singleSubscriber -> mGuidemeServices.getTourEditDetail(tourEditBody, emitBody(singleSubscriber)));
    }

    /**
     * Callback for the calls above: a successful answer emits its body, any other answer an error
     * joining status and reason (for example 404--Not Found), and a failure the failure itself.
     */
    private static <T> Callback<T> emitBody(SingleSubscriber<? super T> singleSubscriber) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // A successful answer whose body() is null, such as a 204, emits null as its
                // value.
                if (response.isSuccessful()) {
                    singleSubscriber.onSuccess(response.body());
                } else {
                    // Each path calls exactly one of onSuccess or onError, so the Single settles
                    // once per answer.
                    singleSubscriber.onError(statusError(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Transport and conversion failures are passed on without logging, unlike in
                // getTourList and getImage.
                singleSubscriber.onError(t);
            }
        };
    }

    /**
     * The error for an unsuccessful answer: status and reason joined, for example 404--Not Found.
     */
    private static Exception statusError(Response<?> response) {
        // Built from the status line only; the error body is never read.
        return new Exception(response.code() + "--" + response.message());
    }

    @Override
    public Single<ResponseBody> getImage(String urlText) {
        return Single.create(new Single.OnSubscribe<ResponseBody>() {
            @Override
            public void call(SingleSubscriber<? super ResponseBody> singleSubscriber) {
                // Unlike emitBody, this callback logs the failure first. On success it hands the
                // subscriber the open ResponseBody, which the subscriber must read and close.
                mGuidemeServices.getImage(urlText, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            singleSubscriber.onSuccess(response.body());
                        } else {
                            Log.e("error", "Failed to getImage Error code" + response.code());
                            singleSubscriber.onError(statusError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Only a fixed message is logged, not the throwable, which the subscriber
                        // receives unchanged.
                        Log.d("error", "getImage API RESPONSE FAILURE");
                        singleSubscriber.onError(t);
                    }
                });
            }
        });
    }
}
