/*
 * Created step as returned after posting. Every field is a String, including ids, order and dates,
 * so numeric values such as step_id must be parsed before they can be used as the ints that
 * StepPostBody sends. Image, screen, video and thumbnail each come with both a url and a path
 * field.
 */
package com.galvatro.myguidecreator.restapi.model;

public class StepPostStep {

    public String step_id;
    public String tour_id;
    public String step_title;
    public String step_description;
    public String step_type;
    public String step_settings;
    public String step_url;
    public String step_order;
    public String step_image;
    public String step_screen;
    public String step_video;
    public String step_audio;
    public String step_audio_text;
    public String organization_id;
    public String application_id;
    public String creation_date;
    public String step_thumbnail;
    public String image_url;
    public String image_path;
    public String screen_url;
    public String screen_path;
    public String step_video_url;
    public String video_path;
    public String thumbnail_url;
    public String thumbnail_path;
}
