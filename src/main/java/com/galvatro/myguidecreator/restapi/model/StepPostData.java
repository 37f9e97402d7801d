/*
 * Wrapper holding the created step in its single field, step.
 */
package com.galvatro.myguidecreator.restapi.model;

public class StepPostData {

    public StepPostStep step;
}
