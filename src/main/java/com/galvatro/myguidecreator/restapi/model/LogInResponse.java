/*
 * Login reply: numeric code, error flag, message strings and nested LogInData.
 */
package com.galvatro.myguidecreator.restapi.model;

public class LogInResponse {

    public int code;
    public boolean error;
    public String[] message;
    public LogInData data;

}
