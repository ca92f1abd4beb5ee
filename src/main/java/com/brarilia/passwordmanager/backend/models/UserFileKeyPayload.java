/*
 * User update body that sends only the file key under key2, for use inside PMUpdateUserPayload.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class UserFileKeyPayload implements GSONModel, UserUpdatePayloadModel {

    @SerializedName("key2")
    String fileKey;

    public UserFileKeyPayload(String fileKey) {
        this.fileKey = fileKey;
    }
}
