/*
 * Collects device, app, locale, network and purchase details into a deprecated Gson model, with
 * JSON keys taken from the SerializedName annotations. Each value is filled by its own setter or
 * load method, so callers choose which fields to populate and in what order. The load methods pull
 * from static helpers, from a new AppVersionUtil built on the given Context, or from the
 * GcmRegistry singleton. Numeric and flag fields use wrapper types, so they stay null rather than
 * 0 or false until set. Several fields, such as the checksum and the location values, have no
 * setter in this class.
 */
package com.brarilia.common.backend.models;

import android.annotation.SuppressLint;
import android.content.Context;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import prefs.AppInstallChecker;

import prefs.AppVersionUtil;

import messaging.GcmRegistry;

@Deprecated
public class DeviceInfo implements GSONModel
{
    public void loadVersionNo(Context context)
    {
        this.versionNo = AppVersionUtil.getVersionNo(context);
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public void setDeveloperPayload(String developerPayload)
    {
        this.developerPayload = developerPayload;
    }

    /**
     * Stores the manufacturer after passing it through AppInstallChecker.orDefault with "unknown"
     * as the fallback. loadDeviceModel and loadPhoneNumber follow the same pattern, while the
     * other load methods store the helper's value as returned.
     */
    public void loadDeviceManufacturer()
    {
        deviceManufacturer = AppInstallChecker.orDefault(AppVersionUtil.getManufacturer(), "unknown");
    }

    public void loadDeviceModel()
    {
        deviceModel = AppInstallChecker.orDefault(AppVersionUtil.getModel(), "unknown");
    }

    /**
     * Copies the registration id that the GcmRegistry singleton holds at call time. If the
     * registry changes later, this object still carries the old value.
     */
    public void loadRegistrationId()
    {
        registrationId = GcmRegistry.getInstance().getRegistrationId();
    }

    /**
     * Unlike the static helpers, locale and ssid are read through a fresh AppVersionUtil instance
     * built on the given context, one per call.
     */
    public void loadLocale(Context context)
    {
        locale = new AppVersionUtil(context).getLocale();
    }

    public void setOrderId(String orderID)
    {
        this.orderId = orderID;
    }

    public void loadOsVersion()
    {
        osVersion = AppVersionUtil.getOsVersion();
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public void loadPhoneNumber(Context context)
    {
        phoneNumber = AppInstallChecker.orDefault(AppVersionUtil.getPhoneNumber(context), "unknown");
    }

    /**
     * platform is fixed to "android"; no method here sets any other value.
     */
    public void setAndroidPlatform()
    {
        this.platform = "android";
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public void setPurchaseState(int purchaseState)
    {
        this.purchaseState = purchaseState;
    }

    public void setPurchaseTime(long purchaseTime)
    {
        this.purchaseTime = purchaseTime;
    }

    public void setPurchaseToken(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
    }

    public void setPurchaseType(String purchaseType)
    {
        this.purchaseType = purchaseType;
    }

    public void setRuntime(int runtime)
    {
        this.runtime = runtime;
    }

    /**
     * Lint's MissingPermission check is suppressed here, so this method does not itself check that
     * the caller holds the permission the SSID lookup may need.
     */
    @SuppressLint("MissingPermission")
    public void loadSsid(Context context)
    {
        ssid = new AppVersionUtil(context).getSsid();
    }

    public void setSubscriptionType(String subscriptionType)
    {
        this.subscriptionType = subscriptionType;
    }

    /**
     * isTest is a Boolean, so null can be stored as a value distinct from false.
     */
    public void setTest(Boolean isTest)
    {
        this.isTest = isTest;
    }

    @SerializedName("versionNo")
    private String versionNo;

    @SerializedName("_checksum")
    private String _checksum;

    @SerializedName("currency")
    private String currency;

    @SerializedName("developerPayload")
    private String developerPayload;

    @SerializedName("devAdmin")
    private String devAdmin;

    @SerializedName("deviceModel")
    private String deviceModel;

    @SerializedName("deviceManufacturer")
    private String deviceManufacturer;

    @SerializedName("registrationId")
    private String registrationId;

    @SerializedName("locale")
    private String locale;

    @SerializedName("orderId")
    private String orderId;

    @SerializedName("licenseType")
    private String licenseType;

    @SerializedName("osVersion")
    private String osVersion;

    @SerializedName("packageName")
    private String packageName;

    @SerializedName("platform")
    private String platform;

    @SerializedName("price")
    private String price;

    @SerializedName("productId")
    private String productId;

    @SerializedName("productAcronym")
    private String productAcronym;

    @SerializedName("subscriptionType")
    private String subscriptionType;

    @SerializedName("ssid")
    private String ssid;

    @SerializedName("purchaseState")
    private Integer purchaseState;

    @SerializedName("purchaseToken")
    private String purchaseToken;

    @SerializedName("purchaseTime")
    private Long purchaseTime;

    @SerializedName("runtime")
    private Integer runtime;

    @SerializedName("phoneNumber")
    private String phoneNumber;

    @SerializedName("purchaseType")
    private String purchaseType;

    @SerializedName("isTest")
    private Boolean isTest;

    @SerializedName("emails")
    private String[] emails;

    @SerializedName("emailBreaches")
    private List<Object> emailBreaches;

    @SerializedName("statusCode")
    private String statusCode;

    @SerializedName("storageFreeSpace")
    private String storageFreeSpace;

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("longitude")
    private String longitude;

    @SerializedName("accuracy")
    private String accuracy;

    @SerializedName("mobileNetworkCode")
    private String mobileNetworkCode;

    @SerializedName("mobileCountryCode")
    private String mobileCountryCode;

    @SerializedName("locatorType")
    private String locatorType;
}
