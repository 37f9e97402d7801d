/*
 * Tour edit reply: error flag, code, messages, and TourEditData holding a TourEdit.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourEditApiResponse {
//    tour edit api response

    public boolean error;
    public int code;
    public String[] message;
    public TourEditData data;
}
