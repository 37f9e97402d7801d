package com.galvatro.myguidecreator.restapi.model;

/**
 * The colour of the step title's text in the step settings. Nothing reads its values, so it holds none.
 */
public class TitleTextColor {
}
