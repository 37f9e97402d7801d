/*
 * Package-private record of one custom tab, whose type field can be compared with the four type
 * strings declared here as constants.
 */
package com.galvatro.myguidecreator.restapi.model;

class CustomTabConfig {
    public static final String TYPE_VIDEO = "Video";
    public static final String TYPE_SLIDESHOW = "Slideshow";
    public static final String TYPE_GIPHY = "Giphy";
    public static final String TYPE_PDF = "PDF";

    public String id;
    public String url;
    public String type;
    public String label;
    public int icon;
    public int index;
}
