/*
 * Uploaded image result: int image_id plus its stored image_path string.
 */
package com.galvatro.myguidecreator.restapi.model;

public class StepImageUploadData {

    public int image_id;
    public String image_path;

}
