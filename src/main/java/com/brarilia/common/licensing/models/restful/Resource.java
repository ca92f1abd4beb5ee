/*
 * Generic Gson resource with a type, an id, relationships and attributes. The fields are protected
 * so that License reads them directly. Attributes are typed as license attributes whatever the
 * resource type.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class Resource implements GSONModel {
    @SerializedName("type")
    protected String type;
    @SerializedName("id")
    protected String id;
    @SerializedName("relationships")
    protected Relationships relationships;
    @SerializedName("attributes")
    protected LicenseAttributes attributes;

    public LicenseAttributes getAttributes() {
        return attributes;
    }

    public String getId() {
        return id;
    }

}
