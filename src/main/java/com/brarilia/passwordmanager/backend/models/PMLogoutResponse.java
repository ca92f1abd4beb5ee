/*
 * Logout reply that reuses the same data model as the auth reply, so its getters match
 * PMAuthResponse.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class PMLogoutResponse extends BaseResponse implements GSONModel {

    @SerializedName("data")
    private PMAuthResponseDataModel data;

    public PMAuthResponseDataModel getData() {
        return data;
    }

}
