/*
 * Gson-bound description of one shape drawn on a step: position and size numbers, an angle, stroke
 * style and colour, call-to-action text, and an instruction box with its own font, alignment and
 * colours. StepSetting carries these in its shape_list, so each element of that JSON array becomes
 * one instance. Fields are private and reached only through the getter and setter pairs below.
 */
package com.galvatro.myguidecreator.restapi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShapeList {

    /**
     * Numeric fields are Double wrappers: a key missing from the JSON leaves null, so unboxing
     * getAngle() or any other numeric getter into a double throws NullPointerException.
     */
    @SerializedName("angle")
    @Expose
    private Double angle;
    @SerializedName("bottom")
    @Expose
    private Double bottom;
    @SerializedName("cta")
    @Expose
    private String cta;
    @SerializedName("height")
    @Expose
    private Double height;
    /**
     * Nested colour objects are parsed by Gson from a JSON object under this key; a missing key
     * leaves null, not a default colour.
     */
    @SerializedName("instruction_background_color")
    @Expose
    private InstructionBackgroundColor instructionBackgroundColor;
    @SerializedName("instruction_font")
    @Expose
    private String instructionFont;
    @SerializedName("instruction_text_alignment")
    @Expose
    private String instructionTextAlignment;
    @SerializedName("instruction_text_color")
    @Expose
    private InstructionTextColor instructionTextColor;
    @SerializedName("instruction_text")
    @Expose
    private String instructionText;
    @SerializedName("isSelectedShape")
    @Expose
    private Boolean isSelectedShape;
    /**
     * start_x, start_y, width, height, right and bottom are stored independently. Nothing here
     * keeps right equal to start_x plus width or bottom equal to start_y plus height, so a caller
     * that changes one has to set the others itself if they should agree.
     */
    @SerializedName("start_x")
    @Expose
    private Double startX;
    @SerializedName("right")
    @Expose
    private Double right;
    @SerializedName("shape_type")
    @Expose
    private String shapeType;
    @SerializedName("stroke_color")
    @Expose
    private StrokeColor strokeColor;
    @SerializedName("stroke_type")
    @Expose
    private String strokeType;
    @SerializedName("tooltipHeight")
    @Expose
    private Double tooltipHeight;
    @SerializedName("start_y")
    @Expose
    private Double startY;
    @SerializedName("width")
    @Expose
    private Double width;

    /**
     * Gson reads and writes the fields directly, not these accessors, so renaming a getter or
     * setter leaves the JSON keys unchanged.
     */
    public Double getAngle() {
        return angle;
    }

    public void setAngle(Double angle) {
        this.angle = angle;
    }

    public Double getBottom() {
        return bottom;
    }

    public void setBottom(Double bottom) {
        this.bottom = bottom;
    }

    public String getCta() {
        return cta;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public InstructionBackgroundColor getInstructionBackgroundColor() {
        return instructionBackgroundColor;
    }

    /**
     * Stores the passed object itself, so later changes to that colour object show through this
     * shape.
     */
    public void setInstructionBackgroundColor(InstructionBackgroundColor instructionBackgroundColor) {
        this.instructionBackgroundColor = instructionBackgroundColor;
    }

    public String getInstructionFont() {
        return instructionFont;
    }

    public void setInstructionFont(String instructionFont) {
        this.instructionFont = instructionFont;
    }

    public String getInstructionTextAlignment() {
        return instructionTextAlignment;
    }

    public void setInstructionTextAlignment(String instructionTextAlignment) {
        this.instructionTextAlignment = instructionTextAlignment;
    }

    public InstructionTextColor getInstructionTextColor() {
        return instructionTextColor;
    }

    public void setInstructionTextColor(InstructionTextColor instructionTextColor) {
        this.instructionTextColor = instructionTextColor;
    }

    public String getInstructionText() {
        return instructionText;
    }

    public void setInstructionText(String instructionText) {
        this.instructionText = instructionText;
    }

    /**
     * Boolean wrapper getter: it returns null when the key was absent, so testing it directly in
     * an if can throw.
     */
    public Boolean getIsSelectedShape() {
        return isSelectedShape;
    }

    public void setIsSelectedShape(Boolean isSelectedShape) {
        this.isSelectedShape = isSelectedShape;
    }

    public Double getStartX() {
        return startX;
    }

    public void setStartX(Double startX) {
        this.startX = startX;
    }

    public Double getRight() {
        return right;
    }

    public void setRight(Double right) {
        this.right = right;
    }

    public String getShapeType() {
        return shapeType;
    }

    public void setShapeType(String shapeType) {
        this.shapeType = shapeType;
    }

    public StrokeColor getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(StrokeColor strokeColor) {
        this.strokeColor = strokeColor;
    }

    public String getStrokeType() {
        return strokeType;
    }

    public void setStrokeType(String strokeType) {
        this.strokeType = strokeType;
    }

    public Double getTooltipHeight() {
        return tooltipHeight;
    }

    public void setTooltipHeight(Double tooltipHeight) {
        this.tooltipHeight = tooltipHeight;
    }

    public Double getStartY() {
        return startY;
    }

    public void setStartY(Double startY) {
        this.startY = startY;
    }

    public Double getWidth() {
        return width;
    }

    /**
     * Like every setter here, this makes no range check: a negative or null width is stored as
     * given.
     */
    public void setWidth(Double width) {
        this.width = width;
    }

}
