package com.galvatro.myguidecreator.restapi.model;

/**
 * step_id is a primitive int and can't be null; an unset id is 0.
 */
public class StepDeleteBody {
//    step delete body

    public int step_id;

}
