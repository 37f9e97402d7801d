/*
 * Wrapper whose single field, tour, carries the edited TourEdit.
 */
package com.galvatro.myguidecreator.restapi.model;

public class TourEditData {
    public TourEdit tour;
}
