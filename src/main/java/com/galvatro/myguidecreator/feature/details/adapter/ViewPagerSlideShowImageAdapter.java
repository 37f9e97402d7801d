/*
 * Builds one ImageView per step on demand, adds it to the pager and returns it as the page key.
 * The image arrives asynchronously, so a page is blank until its download completes. It stays
 * blank if the step has no screen_url, the cloud is absent or the request fails.
 */
package com.galvatro.myguidecreator.feature.details.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvatro.myguidecreator.restapi.model.TourSteps;
import com.galvatro.myguidecreator.util.MyGuideApplication;

import java.util.List;

import okhttp3.ResponseBody;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One page per tour step, showing the step's screenshot (screen_url with the CDN signature
 * appended) fetched through the SDK's cloud.
 */
public class ViewPagerSlideShowImageAdapter extends PagerAdapter {

    private Context mContext;
    private List<TourSteps> mSteps;
    private String mCDNSignature;

    public ViewPagerSlideShowImageAdapter(Context context, List<TourSteps> steps, String cdnSignature) {
        mContext = context;
        mSteps = steps;
        mCDNSignature = cdnSignature;
    }

    @Override
    public int getCount() {
        // A null step list gives an empty pager rather than an exception.
        return mSteps != null ? mSteps.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself as the page key, so matching is by identity.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        container.addView(imageView);
        String screenUrl = mSteps.get(position).screen_url;
        if (screenUrl != null) {
            // The signature is appended as is, with no separator; a null signature leaves the URL
            // unchanged.
            loadImage(imageView, screenUrl + (mCDNSignature != null ? mCDNSignature : ""));
        }
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    private void loadImage(final ImageView imageView, String url) {
        if (MyGuideApplication.mCloud == null) {
            return;
        }
        // The request runs on a new thread and the result is delivered on the main thread, where
        // setting the bitmap is allowed.
        MyGuideApplication.mCloud.getImage(url)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody response) {
                        try {
                            // If the body cannot be decoded, decodeStream gives null and the view
                            // is left empty; the body is closed either way.
                            imageView.setImageBitmap(BitmapFactory.decodeStream(response.byteStream()));
                        } finally {
                            response.close();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("Error", "Slideshow image failed to load", e);
                    }
                });
    }
}
