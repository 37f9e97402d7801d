/*
 * Tour creation request: category_id is an int, while is_private and tour_image are sent as
 * strings, unlike the int tour_image in TourEditBody.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourPostBody {


    public String tour_title;
    public String tour_description;
    public int category_id;
    public String is_private;
    public String tour_image;
    public String tour_type;
    public String tour_settings;
    public String tour_url;
}
