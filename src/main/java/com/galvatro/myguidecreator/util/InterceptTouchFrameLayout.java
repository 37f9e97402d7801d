/*
 * Adds nothing to FrameLayout: its three constructors pass straight to the matching ones, so it
 * can be created in code or inflated from XML, with or without a default style.
 */
package com.galvatro.myguidecreator.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The overlay's frame that holds the highlight and its tooltip.
 */
public class InterceptTouchFrameLayout extends FrameLayout {

    public InterceptTouchFrameLayout(Context context) {
        super(context);
    }

    public InterceptTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
