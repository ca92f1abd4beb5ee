/*
 * User update body that sends key, verify_key and key2 together, for use inside
 * PMUpdateUserPayload.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class UserUpdatePayload implements GSONModel, UserUpdatePayloadModel {

    @SerializedName("key")
    String key;

    @SerializedName("key2")
    String fileKey;

    @SerializedName("verify_key")
    String verifyKey;

    /**
     * The arguments come in the order key, verifyKey, fileKey, which differs from the order the
     * fields are declared in.
     */
    public UserUpdatePayload(String key, String verifyKey, String fileKey) {
        this.key = key;
        this.verifyKey = verifyKey;
        this.fileKey = fileKey;
    }
}
