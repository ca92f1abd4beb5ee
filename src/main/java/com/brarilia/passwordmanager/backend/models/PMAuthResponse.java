/*
 * Login or auth reply: the BaseResponse status fields plus a data object holding tokens and the
 * user.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class PMAuthResponse extends BaseResponse implements GSONModel {

    @SerializedName("data")
    private PMAuthResponseDataModel data;

    public PMAuthResponseDataModel getData() {
        return data;
    }

}
