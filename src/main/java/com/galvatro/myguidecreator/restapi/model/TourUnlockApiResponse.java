/*
 * Unlock reply: error flag, numeric code and message strings, with no data.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourUnlockApiResponse {
    public boolean error;
    public int code;
    public String[] message;
}
