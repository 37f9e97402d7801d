/*
 * Package-private tour reply shape: error flag, messages and TourPostData, without a code.
 */
package com.galvatro.myguidecreator.restapi.model;

class TourPostApiObject {
    public boolean error;
    public String[] message;
    public TourPostData data;
}
