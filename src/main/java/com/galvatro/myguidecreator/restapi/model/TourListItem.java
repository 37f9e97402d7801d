/*
 * Serializable summary of one listed tour. Ids and tour_image are ints, but step_count,
 * is_published and is_locked are strings, so counting or flag checks need parsing or text
 * comparison.
 */
package com.galvatro.myguidecreator.restapi.model;

import java.io.Serializable;

public class TourListItem implements Serializable {

    public int tour_id;
    public int category_id;
    public int user_id;
    public int organization_id;
    public String tour_title;
    public String tour_description;
    public int tour_image;
    public String tour_type;
    public String tour_settings;
    public String tour_url;
    public String image_url;
    public String step_count;

    public String type;
    public String is_published;
    public String is_locked;

}
