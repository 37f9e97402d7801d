/*
 * Created tour as returned after posting. tour_id is an int and every other field is a String, so
 * the category, user and organization ids, order, flags, dates and step_count need parsing before
 * any numeric use. It has the same field names as TourEdit, which types most of them as int, so
 * code moving values between the two must convert types.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourPostTour {

    public int tour_id;
    public String category_id;
    public String user_id;
    public String organization_id;
    public String tour_title;
    public String tour_description;
    public String tour_image;
    public String tour_thumbnail;
    public String tour_type;
    public String tour_settings;
    public String tour_url;
    public String tour_order;
    public String is_private;
    public String is_published;
    public String is_active;
    public String creation_date;
    public String modification_date;
    public String application_id;
    public String is_locked;
    public String creator_id;
    public String image_path;
    public String thumbnail_path;
    public String user_first_name;
    public String user_last_name;
    public String user_email;
    public String category_title;
    public String step_count;
    public String image_url;
    public String thumbnail_url;


}
