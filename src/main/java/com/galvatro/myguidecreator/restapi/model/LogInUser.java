/*
 * Package-private holder of access and refresh tokens, organization id, CDN signature and role.
 */
package com.galvatro.myguidecreator.restapi.model;

class LogInUser {

    public String refreshtoken;
    public String accesstoken;
    public String organization_id;
    public String cdn_signature;
    public String role;


}
