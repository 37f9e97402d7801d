/*
 * Package-private step reply shape: error flag, messages and StepPostData, without a code.
 */
package com.galvatro.myguidecreator.restapi.model;

class StepPostApiObject {

    public boolean error;
    public String[] message;
    public StepPostData data;
}
