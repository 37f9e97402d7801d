/*
 * Shows the tour's steps as a swipeable image pager with the step title and a current-of-total
 * counter. createInstance stores the steps and CDN signature in static fields, shared by every
 * instance, and onCreateView hands them to the image adapter. Scrolling the pager updates the
 * title and counter for the page in view.
 */
package com.galvatro.myguidecreator.feature.details.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvatro.myguidecreator.R;
import com.galvatro.myguidecreator.feature.details.adapter.ViewPagerSlideShowImageAdapter;
import com.galvatro.myguidecreator.restapi.model.TourSteps;

import java.util.List;

public class SlideshowFragment extends Fragment {


    private static List<TourSteps> mSteps;
    private static String mCDNSignature;
    private AppCompatTextView mTitleTV, mStepCurrentCount, mStepTotalCount;
    private static String mSlideShowURL;

    /**
     * Sets the static steps and signature that the next onCreateView reads.
     */
    public static SlideshowFragment createInstance(List<TourSteps> steps, String cDNSignature) {
        SlideshowFragment fragment = new SlideshowFragment();
        mSteps = steps;
        mCDNSignature = cDNSignature;
        return fragment;
    }

    /**
     * Sets only the URL field and leaves the steps and signature as they were.
     */
    public static SlideshowFragment createInstance(String slideShowUrl) {
        SlideshowFragment fragment = new SlideshowFragment();
        mSlideShowURL = slideShowUrl;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_slideshow_sample, container, false);
        ViewPager viewPager = view.findViewById(R.id.imageViewPager);
        mTitleTV = view.findViewById(R.id.step_title);
        RecyclerView horizontalSliderRV = view.findViewById(R.id.horizontal_recycler_view);
        mStepCurrentCount = view.findViewById(R.id.step_current_count);
        mStepTotalCount = view.findViewById(R.id.step_total_count);

        ViewPagerSlideShowImageAdapter viewPagerSlideShowImageadapter = new ViewPagerSlideShowImageAdapter(getActivity(), mSteps, mCDNSignature);
        viewPager.setAdapter(viewPagerSlideShowImageadapter);

        // Fills the title and counter for the first page before any scroll happens.
        setTitle(0);
        setImageToViewPager(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag this fires many times with the index of the left-most visible
                // page. Swiping forward from page 2 keeps showing page 2 until page 3 has fully
                // settled, while swiping back switches at once.
                setTitle(position);
                setImageToViewPager(position);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        horizontalSliderRV.setLayoutManager(horizontalLayoutManager);


        return view;
    }


    private void setImageToViewPager(int position) {
        if (mSteps != null && mSteps.size() > 0) {
            if ((mSteps.get(position).screen_url != null)) {
            }
        }
    }

    /**
     * The counter is one-based: with five steps, position 2 shows 3 of 5, and with no steps the
     * total is 0. A step with a null title keeps the previous title.
     */
    private void setTitle(int position) {
        if (mSteps != null && mSteps.size() > 0) {
            if ((mSteps.get(position).step_title != null)) {
                mTitleTV.setText(mSteps.get(position).step_title);
            }
        }

        mStepCurrentCount.setText(String.valueOf(position + 1));
        mStepTotalCount.setText(String.valueOf(mSteps != null ? mSteps.size() : 0));
    }

}
