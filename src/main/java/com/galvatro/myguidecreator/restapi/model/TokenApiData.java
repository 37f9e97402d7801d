/*
 * Holds accesstoken and refreshtoken strings, nested as data in TokenApiResponse.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TokenApiData {
    public String accesstoken;
    public String refreshtoken;
}
