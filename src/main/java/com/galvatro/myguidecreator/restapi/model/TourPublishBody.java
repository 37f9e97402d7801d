/*
 * Publish request carrying only the int tour_id, which is 0 if unset.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourPublishBody {

    public int tour_id;
}
