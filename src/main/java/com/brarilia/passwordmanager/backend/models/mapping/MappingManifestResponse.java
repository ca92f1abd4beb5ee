/*
 * Backend reply to the manifest request: BaseResponse plus a data object wrapping the manifest,
 * which MappingManifestService reads.
 */
package com.brarilia.passwordmanager.backend.models.mapping;

import com.brarilia.common.GSONModel;
import com.brarilia.passwordmanager.backend.models.BaseResponse;
import com.google.gson.annotations.SerializedName;

public class MappingManifestResponse extends BaseResponse implements GSONModel{

    @SerializedName("data")
    private MappingManifestData data;

    public MappingManifestData getData() {
        return data;
    }
}
