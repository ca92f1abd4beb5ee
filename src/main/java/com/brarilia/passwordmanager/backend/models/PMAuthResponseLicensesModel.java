/*
 * One element of the user's licenses array, exposing only the feature_code value Gson reads.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class PMAuthResponseLicensesModel implements GSONModel {

    @SerializedName("feature_code")
    private String featureCode;

    public String getFeatureCode() {
        return featureCode;
    }

}
