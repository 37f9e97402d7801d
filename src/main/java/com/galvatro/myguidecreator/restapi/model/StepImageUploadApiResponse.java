/*
 * Image upload reply: error flag, code, messages, and StepImageUploadData with image id and path.
 */
package com.galvatro.myguidecreator.restapi.model;

public class StepImageUploadApiResponse {

    public boolean error;
    public int code;
    public String[] message;
    public StepImageUploadData data;
}
