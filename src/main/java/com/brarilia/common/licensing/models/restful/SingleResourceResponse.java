/*
 * Gson envelope that holds one resource under the data key, which Relationships.getApp unwraps.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class SingleResourceResponse implements GSONModel {

    @SerializedName("data")
    private Resource data;

    public Resource getData() {
        return data;
    }
}
