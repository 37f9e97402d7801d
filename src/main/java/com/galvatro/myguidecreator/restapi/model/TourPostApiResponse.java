/*
 * Tour creation reply: error flag, code, messages and nested TourPostData.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourPostApiResponse {

//    tour post api response

    public boolean error;
    public int code;
    public String[] message;
    public TourPostData data;
}
