/*
 * Adds nothing to LinearLayoutManager: the one constructor passes context, orientation and the
 * reverse-layout flag straight to the superclass.
 */
package com.galvatro.myguidecreator.feature.details.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager of the guide list.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
