/*
 * Step creation reply: error flag, numeric code, messages and nested StepPostData.
 */
package com.galvatro.myguidecreator.restapi.model;

public class StepPostApiResponse {

    public boolean error;
    public int code;
    public String[] message;
    public StepPostData data;
}
