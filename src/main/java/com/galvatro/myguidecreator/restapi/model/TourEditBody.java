/*
 * Tour edit request: int tour_id and tour_image, which default to 0 when unset, plus text fields.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourEditBody {

//    tour edit body

    public int tour_id;
    public String tour_title;
    public String tour_description;
    public int tour_image;
    public String tour_type;
    public String tour_settings;
    public String tour_url;

}
