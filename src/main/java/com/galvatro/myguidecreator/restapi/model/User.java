/*
 * Holds one user record as Gson maps it from JSON and back. Each annotated field is bound to a
 * snake_case key, and the flags are typed either as String or as int. The class is Serializable so
 * a whole record can also be passed through Java serialization.
 */
package com.galvatro.myguidecreator.restapi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class User implements Serializable{


    @SerializedName("user_id")
    @Expose
    public String userId;
    @SerializedName("first_name")
    @Expose
    public String firstName;
    @SerializedName("last_name")
    @Expose
    public String lastName;
    @SerializedName("user_email")
    @Expose
    public String userEmail;
    @SerializedName("user_key")
    @Expose
    public String userKey;
    @SerializedName("image_id")
    @Expose
    public String imageId;
    @SerializedName("is_suspend")
    @Expose
    public String isSuspend;
    @SerializedName("settings")
    @Expose
    public String settings;
    @SerializedName("image_url")
    @Expose
    public String imageUrl;
    @SerializedName("is_verified")
    @Expose
    public String isVerified;
    @SerializedName("creation_date")
    @Expose
    public String creationDate;
    @SerializedName("modification_date")
    @Expose
    public String modificationDate;
    @SerializedName("relation_id")
    @Expose
    public String relationId;
    @SerializedName("role")
    @Expose
    public String role;
    @SerializedName("organization_id")
    @Expose
    public String organizationId;
    @SerializedName("org_role_id")
    @Expose
    public String orgRoleId;
    @SerializedName("refreshtoken")
    @Expose
    public String refreshtoken;
    /**
     * keep_login, is_paid and mandatory_pass_change are ints, so when one of these keys is absent
     * the field reads as 0.
     */
    @SerializedName("keep_login")
    @Expose
    public int keepLogin;
    @SerializedName("is_paid")
    @Expose
    public int isPaid;
    @SerializedName("mandatory_pass_change")
    @Expose
    public int mandatoryPassChange;
    /**
     * Starts null and stays null when "app_access" is absent from the JSON.
     */
    @SerializedName("app_access")
    @Expose
    public List<Object> appAccess = null;
    @SerializedName("organization")
    @Expose
    public Organization organization;
    @SerializedName("cdn_signature")
    @Expose
    public String cdnSignature;
    @SerializedName("cdn_signature_expiry")
    @Expose
    public int cdnSignatureExpiry;
    @SerializedName("accesstoken")
    @Expose
    public String accesstoken;

    public String email;
    public String password;

    /**
     * When reading, Gson accepts either "name" or "fullName". When writing, the key is always
     * "name".
     */
    @SerializedName(value = "name", alternate = "fullName")
    public String name;
    public String handle;

}
