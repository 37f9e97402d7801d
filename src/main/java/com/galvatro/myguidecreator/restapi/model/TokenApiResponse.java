/*
 * Token reply: error flag, code, messages, and TokenApiData with both tokens.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TokenApiResponse {

    public boolean error;
    public int code;
    public String[] message;
    public TokenApiData data;
}
