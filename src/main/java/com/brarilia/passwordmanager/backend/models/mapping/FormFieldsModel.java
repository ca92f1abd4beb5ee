/*
 * Gson model for one field in a server form mapping. It holds the field's data type and its
 * signature string.
 */
package com.brarilia.passwordmanager.backend.models.mapping;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class FormFieldsModel implements GSONModel {

    @SerializedName("dataType")
    String type;

    @SerializedName("signature")
    String signature;

    public String getType() {
        return type;
    }

    public String getSignature() {
        return signature;
    }
}
