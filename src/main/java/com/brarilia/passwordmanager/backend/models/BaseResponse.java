/*
 * Shared envelope fields that Gson fills from a server reply; each response class here extends it
 * and adds its own data field.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class BaseResponse implements GSONModel {

    @SerializedName("status")
    private String status;

    @SerializedName("success_code")
    private String successCode;

    /**
     * Unlike the two string fields, this reads a camel-case key, and it stays 0 when the reply
     * omits it.
     */
    @SerializedName("statusCode")
    private int statusCode;

    public String getStatus() {
        return status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getSuccessCode() {
        return successCode;
    }

}
