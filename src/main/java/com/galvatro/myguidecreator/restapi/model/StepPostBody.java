/*
 * Step creation request: string title, text, type, settings, URL and audio fields, with ints for
 * tour_id, step_video_id, step_order, step_image and step_screen, which default to 0 when unset.
 */
package com.galvatro.myguidecreator.restapi.model;

public class StepPostBody {
//    step add body

    public int tour_id;
    public String step_title;
    public String step_description;
    public String step_type;
    public String step_settings;
    public String step_url;
    public String step_audio;
    public String step_audio_text;
    public int step_video_id;
    public int step_order;

    public int step_image;
    public int step_screen;

}
