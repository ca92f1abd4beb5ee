/*
 * Gson model whose manifest is left untyped; MappingManifestService casts it to a string-to-string
 * map.
 */
package com.brarilia.passwordmanager.backend.models.mapping;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class MappingManifestData implements GSONModel {

    @SerializedName("manifest")
    Object manifest;

    public Object getManifest() {
        return manifest;
    }
}
