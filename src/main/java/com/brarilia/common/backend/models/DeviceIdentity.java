/*
 * Holds the identity half of a device profile as a Gson model, with JSON keys taken from the
 * SerializedName annotations. Callers create it empty, then fill only the fields they need through
 * its setters and load methods. The load methods read from a Context, the settings store or the
 * app version helpers, and the two profile builders each pick a different subset. Fields that are
 * never filled keep their Java defaults: null for the strings and 0 for isAnonymous.
 */
package com.brarilia.common.backend.models;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import app.security2.SettingsStore;

import prefs.AppVersionUtil;

public class DeviceIdentity implements GSONModel
{
    /**
     * Values that loadUidType stores in uidType: IS_TABLET when AppVersionUtil.isHashUid reports
     * true, IS_PHONE otherwise.
     */
    public static final String IS_PHONE = "imei";
    public static final String IS_TABLET = "hash";

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("appId")
    private String appId;

    @SerializedName("imei")
    private String imei;

    @SerializedName("serial")
    private String serial;

    @SerializedName("uid")
    private String uid;

    @SerializedName("uidType")
    private String uidType;

    @SerializedName("clientId")
    private String clientId;

    @SerializedName("token")
    private String token;

    @SerializedName("tokenType")
    private String tokenType;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    @SerializedName("packageName")
    private String packageName;

    @SerializedName("purchaseType")
    private String purchaseType;

    @SerializedName("commandId")
    private String commandId;

    @SerializedName("productId")
    private String productId;

    @SerializedName("partnerId")
    private String partnerId;

    /**
     * Sent as a number, not a boolean: setAnonymous writes 1 for true and 0 for false.
     */
    @SerializedName("isAnonymous")
    private int isAnonymous;

    @SerializedName("purchaseToken")
    private String purchaseToken;

    @SerializedName("oeDeviceId")
    private String oeDeviceId;

    public void initDeviceId() {
        deviceId = SettingsStore.getRegisteredServerDeviceId();
    }

    public void loadImei(Context context) {
        imei = AppVersionUtil.getImei(context);
    }

    public void setAnonymous(boolean isAnon) {
        isAnonymous = isAnon ? 1 : 0;
    }

    public void loadSerial(Context context) {
        serial = app.identity.DeviceInfo.getBuildSerial(context);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void loadUidType(Context context) {
        uidType = AppVersionUtil.isHashUid(context) ? IS_TABLET : IS_PHONE;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void loadPackageName(Context context) {
        packageName = context.getApplicationContext().getPackageName();
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }
}
