/*
 * Serializable wrapper whose one field, tour, holds the Tour.
 */
package com.galvatro.myguidecreator.restapi.model;

import java.io.Serializable;

public class TourData implements Serializable {
    public Tour tour;
}
