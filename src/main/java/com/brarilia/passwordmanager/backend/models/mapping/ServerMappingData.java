/*
 * Gson model for the data object of a server reply, holding the list of form mappings under the
 * key forms.
 */
package com.brarilia.passwordmanager.backend.models.mapping;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ServerMappingData implements GSONModel {

    @SerializedName("forms")
    private ArrayList<FormModel> forms;

    public ArrayList<FormModel> getForms() {
        return forms;
    }
}
