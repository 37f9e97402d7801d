/*
 * Serializable tour: id, title, a string published flag, and lists of TourSteps and TourMediaFile,
 * both of which are also Serializable.
 */
package com.galvatro.myguidecreator.restapi.model;

import java.io.Serializable;
import java.util.List;

public class Tour implements Serializable {

    public String tour_id;
    public String tour_title;
    public List<TourSteps> steps;
    public List<TourMediaFile> media_files;
    public String is_published;
 }
