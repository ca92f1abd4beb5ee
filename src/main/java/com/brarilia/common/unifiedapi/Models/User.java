/*
 * User is a JSON API resource of type users that holds a person's profile data: names, contact
 * details, keys, four profile image sizes, two-factor phone and status, and a link to a Partner
 * resource. Fields marked with ApiField name a snake_case key, such as crm_id for crmId or
 * profile_image_small for profileImageSmall. Lombok's Getter annotation produces most of the
 * getters. isBeta, isNew, country, optin and state have hand-written getters instead. Every field
 * has a hand-written setter that stores the argument as given, null included.
 */
package com.brarilia.common.unifiedapi.Models;

import com.brarilia.common.GSONModel;
import com.gustavofao.jsonapi.Models.Resource;

import annotations.ApiField;
import annotations.ResourceType;
import lombok.Getter;

@ResourceType("users")
public class User extends Resource implements GSONModel
{
    /**
     * Boxed so the field can hold null as well as true or false. getBeta turns null into false
     * when reading, but the field itself keeps the null.
     */
    @ApiField(value = "is_beta")
    private Boolean isBeta;

    private String country;

    @Getter
    @ApiField(value = "crm_id")
    private Integer crmId;

    @Getter
    private String email;

    @Getter
    @ApiField(value = "fb_id")
    private Integer fbId;

    @Getter
    @ApiField(value = "first_name")
    private String firstName;

    @Getter
    private String key;

    @Getter
    private String language;

    @Getter
    @ApiField(value = "last_name")
    private String lastName;

    /**
     * Boxed like isBeta, and getNew likewise reports a null here as false.
     */
    @ApiField(value = "is_new")
    private Boolean isNew;

    private String optin;

    /**
     * Holds a related resource object rather than a plain attribute value. setPartner replaces the
     * reference as given.
     */
    @Getter
    private Partner partner;

    @Getter
    private String password;

    @Getter
    private String phone;

    @Getter
    @ApiField(value = "phone_tfa")
    private String phoneTfa;

    @Getter
    @ApiField(value = "profile_image_full")
    private String profileImageFull;

    @Getter
    @ApiField(value = "profile_image_large")
    private String profileImageLarge;

    @Getter
    @ApiField(value = "profile_image_medium")
    private String profileImageMedium;

    @Getter
    @ApiField(value = "profile_image_small")
    private String profileImageSmall;

    private String state;

    @Getter
    @ApiField(value = "status_tfa")
    private String statusTfa;

    // A missing value is reported as false
    public Boolean getBeta()
    {
        return isBeta == null ? Boolean.FALSE : isBeta;
    }

    public String getCountry()
    {
        return country;
    }

    // A missing value is reported as false
    public Boolean getNew()
    {
        return isNew == null ? Boolean.FALSE : isNew;
    }

    public String getOptin()
    {
        return optin;
    }

    public String getState()
    {
        return state;
    }

    public void setBeta(Boolean beta)
    {
        // Accepts null. After that call the field stays null, while getBeta reports false.
        isBeta = beta;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public void setCrmId(Integer crmId)
    {
        this.crmId = crmId;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setFbId(Integer fbId)
    {
        this.fbId = fbId;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public void setNew(Boolean aNew)
    {
        // Accepts null. After that call the field stays null, while getNew reports false.
        isNew = aNew;
    }

    public void setOptin(String optin)
    {
        this.optin = optin;
    }

    public void setPartner(Partner partner)
    {
        this.partner = partner;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public void setPhoneTfa(String phoneTfa)
    {
        this.phoneTfa = phoneTfa;
    }

    public void setProfileImageFull(String profileImageFull)
    {
        this.profileImageFull = profileImageFull;
    }

    public void setProfileImageLarge(String profileImageLarge)
    {
        this.profileImageLarge = profileImageLarge;
    }

    public void setProfileImageMedium(String profileImageMedium)
    {
        this.profileImageMedium = profileImageMedium;
    }

    public void setProfileImageSmall(String profileImageSmall)
    {
        this.profileImageSmall = profileImageSmall;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public void setStatusTfa(String statusTfa)
    {
        this.statusTfa = statusTfa;
    }
}
