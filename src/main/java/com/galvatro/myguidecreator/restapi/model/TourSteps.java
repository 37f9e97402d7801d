/*
 * Serializable step inside a Tour: id, title, text, image and screen URLs, settings and audio, all
 * held as strings.
 */
package com.galvatro.myguidecreator.restapi.model;

import java.io.Serializable;

public class TourSteps implements Serializable {

    public String step_title;
    public String step_description;
    public String step_id;
    public String image_url;
    public String screen_url;
    public String step_settings;
    public String step_audio;
    public String step_audio_text;

}
