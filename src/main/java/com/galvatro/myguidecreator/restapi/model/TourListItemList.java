/*
 * Holds the List of TourListItem in the field tours.
 */
package com.galvatro.myguidecreator.restapi.model;

import java.util.List;

public class TourListItemList {
    public List<TourListItem> tours;
}
