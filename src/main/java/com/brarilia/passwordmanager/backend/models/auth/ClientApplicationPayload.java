/*
 * Builds the client_application JSON object that describes the running app and device. Browser,
 * version and tag keep fixed defaults; the other fields are filled once in the constructor from
 * PMRequestHandler and AppUtils. PMAuthBasePayload creates one per instance.
 */
package com.brarilia.passwordmanager.backend.models.auth;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.passwordmanager.backend.PMRequestHandler;
import com.brarilia.passwordmanager.utils.AppUtils;
import com.google.gson.annotations.SerializedName;

public class ClientApplicationPayload implements GSONModel {

    /**
     * The constructor never touches browser, version or tag, so these defaults are sent unchanged.
     */
    @SerializedName("browser")
    protected String browser = "mobile";

    @SerializedName("version")
    protected String version = "2.12_7001066";

    @SerializedName("tag")
    protected String tag = "playstore";

    @SerializedName("platform")
    protected String platform;

    @SerializedName("device")
    protected String device;

    @SerializedName("uuid")
    protected String uuid;

    @SerializedName("product")
    protected String product;

    @SerializedName("isMobile")
    protected boolean isMobile;

    @SerializedName("device_id")
    protected String deviceId;

    @SerializedName("user_agent")
    protected String userAgent;

    /**
     * Reads PMRequestHandler.INSTANCE directly, so that instance must be set before any auth
     * payload is built.
     */
    public ClientApplicationPayload (Context context) {
        PMRequestHandler pmRequestHandler = PMRequestHandler.INSTANCE;
        this.platform = pmRequestHandler.getPlatform();
        this.device = AppUtils.getModel();
        // uuid and device_id are both filled from getAndroidId(context), with one call each.
        this.uuid = pmRequestHandler.getAndroidId(context);
        this.product = "App";
        this.isMobile = true;
        this.deviceId  = pmRequestHandler.getAndroidId(context);
        // The parts are joined with semicolons in the order device name, platform, OS version, so
        // parts A, B and C give "A;B;C". Under Java string concatenation, a null part shows as the
        // text null.
        this.userAgent = pmRequestHandler.getDeviceName() + ";" + pmRequestHandler.getPlatform() + ";" + pmRequestHandler.getOsVersion();
    }


}
