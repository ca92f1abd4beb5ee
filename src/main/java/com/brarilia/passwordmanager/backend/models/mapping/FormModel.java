/*
 * Gson model for one form mapping sent by the server: its domain, form type, id, two signature
 * strings and its list of fields. MappingManifestService receives lists of these and passes them
 * to CustomMappings.
 */
package com.brarilia.passwordmanager.backend.models.mapping;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FormModel implements GSONModel {

    @SerializedName("domain")
    String domain;

    @SerializedName("formType")
    String type;

    @SerializedName("id")
    int id;

    /**
     * Read from the JSON key mapping_signature, which is separate from the plain signature key
     * below.
     */
    @SerializedName("mapping_signature")
    String mappingSignature;

    @SerializedName("signature")
    String signature;

    @SerializedName("fields")
    ArrayList<FormFieldsModel> fields;

    public String getDomain() {
        return domain;
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getMappingSignature() {
        return mappingSignature;
    }

    public String getSignature() {
        return signature;
    }

    public ArrayList<FormFieldsModel> getFields() {
        return fields;
    }
}
