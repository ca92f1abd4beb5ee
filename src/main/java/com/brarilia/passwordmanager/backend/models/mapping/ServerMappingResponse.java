/*
 * Backend reply to a form-mapping request: BaseResponse plus a data object carrying the returned
 * forms.
 */
package com.brarilia.passwordmanager.backend.models.mapping;

import com.brarilia.common.GSONModel;
import com.brarilia.passwordmanager.backend.models.BaseResponse;
import com.google.gson.annotations.SerializedName;

public class ServerMappingResponse extends BaseResponse implements GSONModel{

    @SerializedName("data")
    private ServerMappingData data;

    public ServerMappingData getData() {
        return data;
    }
}
