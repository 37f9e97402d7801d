package com.galvatro.myguidecreator.restapi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An RGBA colour as sent in the step settings: r, g and b from 0 to 255, a from 0 to 1.
 */
public class TitleTextColor {

    @SerializedName("r")
    @Expose
    public Integer r;
    @SerializedName("g")
    @Expose
    public Integer g;
    @SerializedName("b")
    @Expose
    public Integer b;
    @SerializedName("a")
    @Expose
    public Double a;

}
