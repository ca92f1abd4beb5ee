/*
 * Settings for a sync store, read by Gson from the data object of SyncStoreResponse: manager,
 * region, account and identity ids, pool, provider, role, files bucket, token and user id. Every
 * field is a plain string with a getter and no setter.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class SyncStoreDataModel implements GSONModel {

    @SerializedName("manager")
    private String manager;

    @SerializedName("region")
    private String region;

    @SerializedName("account_id")
    private String accountId;

    @SerializedName("identity_pool_id")
    private String identityPoolId;

    @SerializedName("provider_name")
    private String providerName;

    @SerializedName("role_arn")
    private String roleArn;

    @SerializedName("user_files_bucket")
    private String userFilesBucket;

    @SerializedName("token")
    private String token;

    @SerializedName("identity_id")
    private String identityId;

    @SerializedName("user_id")
    private String userId;

    public String getAccountId() {
        return accountId;
    }

    public String getIdentityId() {
        return identityId;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public String getManager() {
        return manager;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getRegion() {
        return region;
    }

    public String getRoleArn() {
        return roleArn;
    }

    public String getToken() {
        return token;
    }

    public String getUserFilesBucket() {
        return userFilesBucket;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Builds a JSON-shaped string by hand, using the same keys as the annotations and the order
     * the fields are declared in. Values are put in quotes without escaping, so a null field
     * prints as "null" inside quotes; for example, a null manager yields { "manager": "null",
     * ...}. A value that contains a quote would make the output invalid JSON.
     */
    @Override
    public String toString() {
        return "{ \"manager\": \"" + manager + "\"" +
                ", \"region\": \"" + region + "\"" +
                ", \"account_id\": \"" + accountId + "\"" +
                ", \"identity_pool_id\": \"" + identityPoolId + "\"" +
                ", \"provider_name\": \"" + providerName + "\"" +
                ", \"role_arn\": \"" + roleArn + "\"" +
                ", \"user_files_bucket\": \"" + userFilesBucket + "\"" +
                ", \"token\": \"" + token + "\"" +
                ", \"identity_id\": \"" + identityId + "\"" +
                ", \"user_id\": \"" + userId + "\" }";
    }
}
