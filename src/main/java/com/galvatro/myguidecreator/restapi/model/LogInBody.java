/*
 * Login request fields: email, password, token and a keep_login string flag.
 */
package com.galvatro.myguidecreator.restapi.model;

public class LogInBody {
    public String email_id;
    public String password;
    public String token;
    public String keep_login;
}
