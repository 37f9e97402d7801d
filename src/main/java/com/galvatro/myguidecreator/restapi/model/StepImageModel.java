package com.galvatro.myguidecreator.restapi.model;

/*STEP IMAGE API*/
class StepImageModel {

    /**
     * Package-private; imageUrl is a camelCase key, unlike the snake_case upload fields.
     */
    public String imageUrl;

}
