/*
 * Serializable record of a tour's media as four strings: video, pdf, ppt and gify.
 */
package com.galvatro.myguidecreator.restapi.model;

import java.io.Serializable;

public class TourMediaFile implements Serializable {

    public String video;
    public String pdf;
    public String ppt;
    public String gify;
}
