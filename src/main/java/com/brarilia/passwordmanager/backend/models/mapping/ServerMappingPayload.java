/*
 * Request body listing form signatures under the key signatures; the constructor replaces the
 * empty default list with the caller's list.
 */
package com.brarilia.passwordmanager.backend.models.mapping;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ServerMappingPayload implements GSONModel {

    @SerializedName("signatures")
    private ArrayList<String> signatures = new ArrayList<>();

    public ServerMappingPayload(ArrayList<String> signatures) {
        this.signatures = signatures;
    }
}
