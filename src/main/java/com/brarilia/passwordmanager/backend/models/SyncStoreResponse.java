/*
 * Reply whose data object holds the sync store settings, on top of the BaseResponse status fields.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class SyncStoreResponse extends BaseResponse implements GSONModel {

    @SerializedName("data")
    private SyncStoreDataModel data;

    public SyncStoreDataModel getData() {
        return data;
    }

    /**
     * Delegates to SyncStoreDataModel.toString and throws NullPointerException if the reply had no
     * data object.
     */
    @Override
    public String toString() {
        return data.toString();
    }
}
