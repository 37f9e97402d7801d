/*
 * Subclasses create themselves through withUrl, call load from onCreateView once their views
 * exist, and implement show. load fetches the URL off the main thread and passes the whole body to
 * show on the main thread. onDestroyView cancels a fetch that is still running.
 */
package com.galvatro.myguidecreator.feature.details.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.galvatro.myguidecreator.util.MyGuideApplication;

import java.io.IOException;

import okhttp3.ResponseBody;

import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A tab that fetches its media file through the SDK's client and shows the bytes. A null URL
 * shows nothing.
 */
abstract class MediaFileFragment extends Fragment {

    private static final String ARG_URL = "url";
    private Subscription mSubscription;

    /**
     * Generic, so that a subclass's factory gets back its own type without a cast.
     */
    static <T extends MediaFileFragment> T withUrl(T fragment, String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from onCreateView once the views exist.
     */
    void load() {
        // A fragment created without arguments, or with a null URL, fetches nothing.
        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        if (url != null && MyGuideApplication.mCloud != null) {
            mSubscription = MyGuideApplication.mCloud.getImage(url)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<ResponseBody>() {
                        @Override
                        public void onSuccess(ResponseBody response) {
                            try {
                                // bytes() reads the whole body into memory; an IOException from
                                // reading it or from show, or a SecurityException, is only logged.
                                show(response.bytes());
                            } catch (IOException | SecurityException e) {
                                Log.e("Error", "Media file could not be shown", e);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("Error", "Media file failed to load", e);
                        }
                    });
        }
    }

    /**
     * Runs on the main thread, after onCreateView has built the views.
     */
    abstract void show(byte[] bytes) throws IOException;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view the file would be shown in is gone.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }
}
