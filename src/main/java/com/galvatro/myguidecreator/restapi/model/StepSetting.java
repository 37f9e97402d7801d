/*
 * Gson-bound settings of one step: canvas and device dimensions with a scale factor, an opacity,
 * two patch image URLs, a title with its colour and position, and the list of ShapeList shapes
 * drawn on it. Fields are private and reached only through getter and setter pairs, which store
 * values as given with no checks.
 */
package com.galvatro.myguidecreator.restapi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StepSetting {

    /**
     * Canvas and device sizes are separate Double pairs. Nothing here derives one from the other
     * through device_scale_factor, so any conversion between them happens outside this class.
     */
    @SerializedName("canvas_height")
    @Expose
    private Double canvasHeight;
    @SerializedName("canvas_width")
    @Expose
    private Double canvasWidth;
    @SerializedName("device_height")
    @Expose
    private Double deviceHeight;
    @SerializedName("device_model")
    @Expose
    private String deviceModel;
    @SerializedName("device_scale_factor")
    @Expose
    private Double deviceScaleFactor;
    @SerializedName("device_width")
    @Expose
    private Double deviceWidth;
    /**
     * Integer, not Double: a fractional JSON number such as 0.5 makes Gson throw
     * JsonSyntaxException, while a missing key leaves null.
     */
    @SerializedName("opacity")
    @Expose
    private Integer opacity;
    @SerializedName("patch_image_padded_url")
    @Expose
    private String patchImagePaddedUrl;
    @SerializedName("patch_image_url")
    @Expose
    private String patchImageUrl;
    /**
     * Initialised to null and left null when shape_list is absent, so callers iterating it need a
     * null check; an empty JSON array gives an empty list instead.
     */
    @SerializedName("shape_list")
    @Expose
    private List<ShapeList> shapeList = null;
    @SerializedName("title")
    @Expose
    private String title;
    /**
     * Nested colour object, null when absent, like the colours in ShapeList.
     */
    @SerializedName("title_text_color")
    @Expose
    private TitleTextColor titleTextColor;
    @SerializedName("title_position")
    @Expose
    private String titlePosition;

    public Double getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasHeight(Double canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    public Double getCanvasWidth() {
        return canvasWidth;
    }

    public void setCanvasWidth(Double canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public Double getDeviceHeight() {
        return deviceHeight;
    }

    public void setDeviceHeight(Double deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public Double getDeviceScaleFactor() {
        return deviceScaleFactor;
    }

    public void setDeviceScaleFactor(Double deviceScaleFactor) {
        this.deviceScaleFactor = deviceScaleFactor;
    }

    public Double getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(Double deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public Integer getOpacity() {
        return opacity;
    }

    public void setOpacity(Integer opacity) {
        this.opacity = opacity;
    }

    public String getPatchImagePaddedUrl() {
        return patchImagePaddedUrl;
    }

    public void setPatchImagePaddedUrl(String patchImagePaddedUrl) {
        this.patchImagePaddedUrl = patchImagePaddedUrl;
    }

    public String getPatchImageUrl() {
        return patchImageUrl;
    }

    public void setPatchImageUrl(String patchImageUrl) {
        this.patchImageUrl = patchImageUrl;
    }

    /**
     * Returns the stored list itself, so adding or removing shapes through it changes this
     * setting.
     */
    public List<ShapeList> getShapeList() {
        return shapeList;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes are shared both ways.
     */
    public void setShapeList(List<ShapeList> shapeList) {
        this.shapeList = shapeList;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TitleTextColor getTitleTextColor() {
        return titleTextColor;
    }

    public void setTitleTextColor(TitleTextColor titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public String getTitlePosition() {
        return titlePosition;
    }

    public void setTitlePosition(String titlePosition) {
        this.titlePosition = titlePosition;
    }

}
