/*
 * Gson model for a resource's linked resources, each wrapped in its own data envelope. Only the
 * app link is exposed.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class Relationships implements GSONModel {

    @SerializedName("app")
    private SingleResourceResponse app;
    @SerializedName("device")
    private SingleResourceResponse device;
    @SerializedName("user")
    private SingleResourceResponse user;
    @SerializedName("apps")
    private ResourceListResponse apps;
    @SerializedName("activation-code")
    private SingleResourceResponse activationCode;

    /**
     * Unwraps the envelope and returns null when the app link or its data is missing. License uses
     * the resulting id as its product id.
     */
    public Resource getApp() {
        return app != null ? app.getData() : null;
    }
}
