/*
 * Reply whose data object holds the license list, adding it to the status fields inherited from
 * BaseResponse.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class LicenseTypeResponse extends BaseResponse implements GSONModel {

    @SerializedName("data")
    private LicenseModel data;

    public LicenseModel getData() {
        return data;
    }

    /**
     * Dereferences data directly, so a reply without a data object makes this throw
     * NullPointerException.
     */
    @Override
    public String toString() {
        return data.toString();
    }
}
