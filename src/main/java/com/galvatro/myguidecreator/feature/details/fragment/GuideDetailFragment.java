/*
 * Shows one tour's detail as four tabs: video, slideshow, GIF and PDF. onCreateView prepares the
 * tab strip and pager, then asks the cloud for the tour on a new thread and takes the answer on
 * the main thread. On success with at least one media file it rebuilds the tab adapter from the
 * first media file and the steps, adding the CDN signature to each URL. It then binds the pager,
 * tabs and icons, and the request is unsubscribed in onDestroyView.
 */
package com.galvatro.myguidecreator.feature.details.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galvatro.myguidecreator.R;
import com.galvatro.myguidecreator.feature.details.adapter.GuideDetailTabAdapter;
import com.galvatro.myguidecreator.restapi.api.GuidemeCloudImpl;
import com.galvatro.myguidecreator.restapi.model.TourApiResponse;

import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The system rebuilds this fragment through the no-argument constructor, without a cloud, so the
 * rebuilt one shows nothing until the activity replaces it. Suppressing this lint check is what
 * allows the argument constructor.
 */
@SuppressLint("ValidFragment")
public class GuideDetailFragment extends Fragment {

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Null after the no-argument constructor, in which case no request is made.
     */
    private GuidemeCloudImpl mCloud;
    /**
     * Appended directly to each media URL built here and passed on to the slideshow.
     */
    private String mCDNSignature;
    private GuideDetailTabAdapter adapter;
    private int mTourId;
    /**
     * The detail request, started with the view and unsubscribed when the view is destroyed.
     */
    private Subscription mSubscription;
    /**
     * The order matches the order tabs are added: video, slideshow, GIF, PDF; setupTabIcons uses
     * indexes 0 to 3.
     */
    private int[] tabIcons = {
            R.drawable.ic_video_ic,
            R.drawable.ic_slideshow_ic,
            R.drawable.ic_gif_ic,
            R.drawable.ic_pdf
    };



    public GuideDetailFragment() {
    }

    @SuppressLint("ValidFragment")
    public GuideDetailFragment(GuidemeCloudImpl cloud, String cdnSignature, int tourId) {
        mCloud = cloud;
        mCDNSignature = cdnSignature;
        mTourId = tourId;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.dialog_sample, container, false
        );
        mTabLayout = rootview.findViewById(R.id.tab_layout);
        mViewPager = rootview.findViewById(R.id.masterViewPager);
        mTabLayout.setVisibility(View.VISIBLE);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mViewPager.setVisibility(View.VISIBLE);
        adapter = new GuideDetailTabAdapter(getChildFragmentManager());
        // With four pages, a limit of 3 on each side keeps every page created, so leaving the
        // video tab does not destroy its fragment.
        mViewPager.setOffscreenPageLimit(3);
        // A fresh request is made each time the view is created.
        getTourDetailInfoFromAPI(mTourId);

        return rootview;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mSubscription != null) {
            // Stops the callbacks from touching views that no longer exist after the view is gone.
            mSubscription.unsubscribe();
        }
    }


    private void getTourDetailInfoFromAPI(int tourId) {
        if (mCloud != null) {
            // The tour id goes as a string; the call runs on a new thread and its result is
            // delivered on the main thread, where views may be changed.
            mSubscription = mCloud.getTourDetailInfo(String.valueOf(tourId)).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<TourApiResponse>() {
                        @Override
                        public void onSuccess(TourApiResponse tourApiResponse) {

                            // Needs a non-empty media_files list; steps may still be null or
                            // empty.
                            if (tourApiResponse != null && tourApiResponse.data != null && tourApiResponse.data.tour != null && tourApiResponse.data.tour.media_files != null && tourApiResponse.data.tour.media_files.size() > 0) {

                                mTabLayout.setVisibility(View.VISIBLE);
                                mViewPager.setVisibility(View.VISIBLE);

                                if (adapter != null) {
                                    // Emptied first so a repeated load does not add a second set
                                    // of four tabs.
                                    adapter.clearList();

                                    // Only the first media file is used, and the signature is
                                    // joined with no separator, so video v.mp4 and signature s
                                    // give v.mp4s. A missing video gives a null URL, which
                                    // VideoFragment skips.
                                    String videoUrl = tourApiResponse.data.tour.media_files.get(0).video != null ? tourApiResponse.data.tour.media_files.get(0).video + mCDNSignature : null;
                                    adapter.addFragment(getString(R.string.video), VideoFragment.createInstance(videoUrl));

                                    String slideshowUrl = tourApiResponse.data.tour.steps != null && tourApiResponse.data.tour.steps.size() > 0 && tourApiResponse.data.tour.steps.get(0).screen_url != null ? tourApiResponse.data.tour.steps.get(0).screen_url + mCDNSignature : null;
                                    // The slideshow gets the whole steps list with the signature
                                    // instead of a single URL.
                                    adapter.addFragment(getString(R.string.slidshow), SlideshowFragment.createInstance(tourApiResponse.data.tour.steps, mCDNSignature));

                                    String gifyUrl = tourApiResponse.data.tour.media_files.get(0).gify != null ? tourApiResponse.data.tour.media_files.get(0).gify + mCDNSignature : null;
                                    adapter.addFragment(getString(R.string.gif), GIFFragment.createInstance(gifyUrl));

                                    String pdfUrl = tourApiResponse.data.tour.media_files.get(0).pdf != null ? tourApiResponse.data.tour.media_files.get(0).pdf + mCDNSignature : null;
                                    adapter.addFragment(getString(R.string.pdf), PDFFragment.createInstance(pdfUrl));

                                    mViewPager.setAdapter(adapter);
                                    // setupWithViewPager rebuilds the tabs from the adapter's
                                    // pages, so the icons can only be set after it.
                                    mTabLayout.setupWithViewPager(mViewPager);
                                    setupTabIcons();
                                }

                            } else {
                                // Shown when the response lacks any media file.
                                Toast.makeText(getActivity(), "No data found", Toast.LENGTH_LONG).show();
                            }


                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("Error", "Error : " + e.getMessage());
                            Toast.makeText(getActivity(), "Something went Wrong Please try again later!", Toast.LENGTH_LONG).show();
                        }
                    });
        }

    }

    /**
     * Needs at least four tabs, which holds since it runs only after the four pages are added.
     */
    private void setupTabIcons() {
        mTabLayout.getTabAt(0).setIcon(tabIcons[0]);
        mTabLayout.getTabAt(1).setIcon(tabIcons[1]);
        mTabLayout.getTabAt(2).setIcon(tabIcons[2]);
        mTabLayout.getTabAt(3).setIcon(tabIcons[3]);
    }


}
