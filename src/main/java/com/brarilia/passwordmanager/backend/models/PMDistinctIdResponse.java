/*
 * Reply carrying the distinct id data object, a type from the mapping package, on top of the
 * BaseResponse status fields.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.brarilia.passwordmanager.backend.models.mapping.PMDistinctIdResponseDataModel;
import com.google.gson.annotations.SerializedName;

public class PMDistinctIdResponse extends BaseResponse implements GSONModel {

    @SerializedName("data")
    private PMDistinctIdResponseDataModel data;

    public PMDistinctIdResponseDataModel getData() {
        return data;
    }
}
