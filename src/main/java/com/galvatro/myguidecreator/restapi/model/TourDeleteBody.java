package com.galvatro.myguidecreator.restapi.model;

/**
 * tour_id is a String here, unlike the int tour_id in the other bodies.
 */
public class TourDeleteBody {
//    tour delete body
    public String tour_id;
}
