/*
 * Callback with one no-argument method, loadMoreData, for requesting further data.
 */
package com.galvatro.myguidecreator.feature.details.adapter;

public interface OnLoadMoreListener {
    void loadMoreData();
}
