/*
 * Tour list reply: error flag, messages, TourListItemList, and a cdn_signature string.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourListApiObject {

    public boolean error;
    public String[] message;
    public TourListItemList data;
    public String cdn_signature;
}
