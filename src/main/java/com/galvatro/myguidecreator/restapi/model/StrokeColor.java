package com.galvatro.myguidecreator.restapi.model;

/**
 * The colour of the shape's stroke in the step settings. Nothing reads its values, so it holds none.
 */
public class StrokeColor {
}
