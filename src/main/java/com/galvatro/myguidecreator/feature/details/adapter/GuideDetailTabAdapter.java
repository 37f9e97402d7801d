/*
 * Keeps two parallel lists, titles and fragments, that addFragment and clearList always change
 * together, so one position indexes both.
 */
package com.galvatro.myguidecreator.feature.details.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the guide detail screen, one fragment per tab, titled in the order they were added.
 */
public class GuideDetailTabAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    public GuideDetailTabAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Does not notify the pager; additions made after the adapter is attached show only on the
     * next notifyDataSetChanged.
     */
    public void addFragment(String title, Fragment fragment) {
        mFragmentTitleList.add(title);
        mFragmentList.add(fragment);
    }

    public void clearList() {
        mFragmentTitleList.clear();
        mFragmentList.clear();
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be below getCount, or the list throws IndexOutOfBoundsException.
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }
}
