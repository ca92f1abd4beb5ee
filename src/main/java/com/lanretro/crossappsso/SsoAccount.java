package com.lanretro.crossappsso;

import com.google.gson.annotations.SerializedName;

/**
 * SSO Account model.
 *
 */
public class SsoAccount {
    /**
     * Gson fills these from the JSON keys, and fields absent from the payload stay null.
     */
    @SerializedName("username")
    private String username;
    @SerializedName("account_guid")
    private String accountGuid;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("partner_id")
    private String partnerId;
    @SerializedName("partner_unit_id")
    private String partnerUnitId;
    @SerializedName("idp")
    private String identityProvider;


    /**
     * Only the guid and username have accessors; the other fields only round-trip through JSON.
     */
    public String getAccountGuid() {
        return accountGuid;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Set the account guid
     *
     * @param accountGuid The account guid
     * @return This object for chaining
     */
    public SsoAccount setAccountGuid(String accountGuid) {
        this.accountGuid = accountGuid;
        return this;
    }

    /**
     * Set the username
     *
     * @param username The username
     * @return This object for chaining
     */
    public SsoAccount setUsername(String username) {
        this.username = username;
        return this;
    }
}
