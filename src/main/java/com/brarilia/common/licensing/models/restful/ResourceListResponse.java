/*
 * Gson envelope that holds a list of resources under the data key, used for the apps relationship.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResourceListResponse implements GSONModel {

    @SerializedName("data")
    private List<Resource> data;
}
