/*
 * Wrapper whose single field, tour, carries the created TourPostTour.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourPostData {
    public TourPostTour tour;
}
