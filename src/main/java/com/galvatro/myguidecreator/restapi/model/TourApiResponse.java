/*
 * Serializable single-tour reply: error flag, messages, and TourData wrapping the Tour.
 */
package com.galvatro.myguidecreator.restapi.model;

import java.io.Serializable;

public class TourApiResponse implements Serializable {

    public boolean error;
    public String[] message;
    public TourData data;
}
