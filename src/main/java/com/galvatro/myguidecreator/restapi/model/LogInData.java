/*
 * Login payload: a token, which Gson binds to the JSON key "token", paired with a User.
 */
package com.galvatro.myguidecreator.restapi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LogInData{

    @SerializedName("token")
    @Expose
    public String token;
    public User user;

}
