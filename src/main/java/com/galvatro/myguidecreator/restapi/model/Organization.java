/*
 * Organization record that Gson reads from or writes to JSON. Each field's @SerializedName gives
 * its JSON key, and @Expose keeps the field when Gson is built to require that annotation. The
 * class also implements Serializable but declares no serialVersionUID, so adding or removing
 * fields changes the computed one and copies serialized earlier stop reading.
 */
package com.galvatro.myguidecreator.restapi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Organization implements Serializable {

    @SerializedName("organization_id")
    @Expose
    public String organizationId;
    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("about")
    @Expose
    public String about;
    @SerializedName("image_id")
    @Expose
    public String imageId;
    @SerializedName("orgkey")
    @Expose
    public String orgkey;
    @SerializedName("bucket")
    @Expose
    public String bucket;
    @SerializedName("settings")
    @Expose
    public String settings;
    /**
     * is_active, is_verified and is_suspend are held as strings, not booleans, so checks on them
     * compare text.
     */
    @SerializedName("is_active")
    @Expose
    public String isActive;
    @SerializedName("creation_date")
    @Expose
    public String creationDate;
    @SerializedName("modification_date")
    @Expose
    public String modificationDate;
    @SerializedName("is_verified")
    @Expose
    public String isVerified;
    @SerializedName("is_suspend")
    @Expose
    public String isSuspend;
    @SerializedName("image_path")
    @Expose
    public String imagePath;
    @SerializedName("imageUrl")
    @Expose
    public String imageUrl;
    @SerializedName("role")
    @Expose
    public String role;
    /**
     * Primitive int: a missing key leaves 0, while the Boolean wrapper fields below stay null.
     */
    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("description")
    @Expose
    public String description;
    /**
     * Boolean wrappers stay null when the key is missing, so unboxing one in a condition throws
     * NullPointerException.
     */
    @SerializedName("isOpen")
    @Expose
    public Boolean isOpen;
    @SerializedName("isRegistrable")
    @Expose
    public Boolean isRegistrable;
    @SerializedName("bannerUrl")
    @Expose
    public String bannerUrl;
    @SerializedName("coBrandingLogo")
    @Expose
    public String coBrandingLogo;
    @SerializedName("hostName")
    @Expose
    public String hostName;
    @SerializedName("homePage")
    @Expose
    public String homePage;
    @SerializedName("showSubBrandOnLogin")
    @Expose
    public Boolean showSubBrandOnLogin;
    @SerializedName("showOnboarding")
    @Expose
    public Boolean showOnboarding;
    /**
     * Typed as Object, so Gson fills this with whatever the JSON holds: a String, a Double, a
     * Boolean, a List, or a LinkedTreeMap for a JSON object.
     */
    @SerializedName("customDomain")
    @Expose
    public Object customDomain;
    /**
     * Starts null and stays null when the key is absent; each element is an untyped Gson value, as
     * with customDomain.
     */
    @SerializedName("quarters")
    @Expose
    public List<Object> quarters = null;
    @SerializedName("isOnboardingConfigurable")
    @Expose
    public Boolean isOnboardingConfigurable;
    @SerializedName("enableRoleBasedAuthorization")
    @Expose
    public Boolean enableRoleBasedAuthorization;
    @SerializedName("shareChannelsEnabled")
    @Expose
    public Object shareChannelsEnabled;
    @SerializedName("onboardingStepsNames")
    @Expose
    public List<String> onboardingStepsNames = null;
    @SerializedName("enableAnalyticsReporting")
    @Expose
    public Boolean enableAnalyticsReporting;
    @SerializedName("currentTodaysLearning")
    @Expose
    public String currentTodaysLearning;
    @SerializedName("readableCardTypes")
    @Expose
    public List<String> readableCardTypes = null;
    @SerializedName("fromAddress")
    @Expose
    public String fromAddress;
    @SerializedName("memberPay")
    @Expose
    public Boolean memberPay;


}
