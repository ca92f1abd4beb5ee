/*
 * Gson model for a license's attribute block, mapping snake_case JSON keys onto private fields.
 * Only the type and the expiration date can be read here, and only the expiration date and the key
 * can be changed. License uses these for date rewriting and key clearing.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class LicenseAttributes implements GSONModel {

    @SerializedName("key")
    private String key;
    @SerializedName("type")
    private String type;
    @SerializedName("devices_limit")
    private int devicesLimit;
    @SerializedName("runtime")
    private int runtime;
    @SerializedName("runtime_unit")
    private String runtimeUnit;
    /**
     * This boxed Boolean stays null when the JSON omits the key.
     */
    @SerializedName("expired")
    private Boolean expired;
    /**
     * Holds the server's plain date until License rewrites it to the ISO end-of-day form.
     */
    @SerializedName("expiration_date")
    private String expirationDate;

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getType() {
        return type;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
