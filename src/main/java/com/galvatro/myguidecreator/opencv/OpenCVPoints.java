/*
 * Holds two public, mutable android.graphics.Point fields, x and y.
 */
package com.galvatro.myguidecreator.opencv;

import android.graphics.Point;

public class OpenCVPoints {
    public Point x;
    public Point y;

}
