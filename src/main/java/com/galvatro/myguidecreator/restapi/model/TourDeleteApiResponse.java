/*
 * Tour deletion reply: error flag, numeric code and message strings only.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourDeleteApiResponse {
    public boolean error;
    public int code;
    public String[] message;
}
