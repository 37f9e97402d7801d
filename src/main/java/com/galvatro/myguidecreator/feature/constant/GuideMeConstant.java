/*
 * Shared constants: bottom sheet type keys matched ignoring case, a progress tag, the no-internet
 * toast text and a float screen size factor.
 */
package com.galvatro.myguidecreator.feature.constant;

public class GuideMeConstant {
    //Bottom Sheet type constant
    public static String CONTENT_TYPE = "contentBottomSheet";
    public static String DELETE_TYPE = "deleteBottomSheet";
    public static final String PROGRESS = "progress";
    public static final String NO_INTERNET = "No internet connection please try again.";
    public static final float SCREEN_SIZE = 1f;
}
