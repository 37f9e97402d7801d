package com.galvatro.myguidecreator.restapi.model;

/**
 * Same error, code and message shape as the other delete responses, with no data.
 */
public class StepDeleteApiResponse {
//    step delete api response

    public boolean error;
    public int code;
    public String[] message;

}
