/*
 * Tour as returned from an edit. Ids, flags, order, step_count and even creation_date and
 * modification_date are ints, so any of these missing from the reply reads as 0. The owner's name
 * and email, the category title, and the image and thumbnail paths and URLs are strings.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourEdit {

    public int tour_id;
    public int category_id;
    public int user_id;
    public int organization_id;
    public String tour_title;
    public String tour_description;
    public int tour_image;
    public int tour_thumbnail;
    public String tour_type;
    public String tour_settings;
    public String tour_url;
    public int tour_order;
    public int is_private;
    public int is_published;
    public int is_active;
    public int creation_date;
    public int modification_date;
    public int application_id;
    public int is_locked;
    public int creator_id;
    public String image_path;
    public String thumbnail_path;
    public String user_first_name;
    public String user_last_name;
    public String user_email;
    public String category_title;
    public int step_count;
    public String image_url;
    public String thumbnail_url;

}
