/*
 * User record nested in the auth reply's data object, filled by Gson from snake-case keys. Almost
 * every field is read-only through a getter; migration status is the exception and can be replaced
 * after parsing. Values such as dates, counts and the delete mark arrive as raw strings and are
 * not converted here. The key fields come back as strings exactly as the server sent them.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PMAuthResponseUserModel implements GSONModel {

    /**
     * A primitive boolean, so it reads false when the reply lacks breach_check rather than null.
     */
    @SerializedName("breach_check")
    private boolean isBreachChecked;

    @SerializedName("distinct_id")
    private String distinctId;

    @SerializedName("email")
    private String email;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("id")
    private String id;

    @SerializedName("key")
    private String key;

    /**
     * Stored under key2 in JSON but exposed as fileKey; UserUpdatePayload and UserFileKeyPayload
     * write the same key2 name back.
     */
    @SerializedName("key2")
    private String fileKey;

    @SerializedName("last_name")
    private String lastName;

    /**
     * Each element keeps only feature_code; any other keys in a license entry are ignored during
     * parsing.
     */
    @SerializedName("licenses")
    private ArrayList<PMAuthResponseLicensesModel> licenses;

    @SerializedName("marked_delete")
    private String markedDelete;

    @SerializedName("maskme_user_data_id")
    private String maskmeUserDataId;

    @SerializedName("migration_status")
    private PMMigrationStatus migrationStatus;

    @SerializedName("registration_date")
    private String registrationDate;

    @SerializedName("role")
    private String role;

    @SerializedName("state")
    private String state;

    /**
     * Kept as a string even though it names a count, so callers must parse it themselves.
     */
    @SerializedName("total_emails_created")
    private String totalEmailsCreated;

    @SerializedName("understood_backup_passphrase_date")
    private String understoodBackupPassphraseDate;

    @SerializedName("verify_key")
    private String verifyKey;

    public String getDistinctId() {
        return distinctId;
    }

    public String getEmail() {
        return email;
    }

    public String getFileKey() {
        return fileKey;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getLastName() {
        return lastName;
    }

    public ArrayList<PMAuthResponseLicensesModel> getLicenses() {
        return licenses;
    }

    public String getMarkedDelete() {
        return markedDelete;
    }

    public String getMaskmeUserDataId() {
        return maskmeUserDataId;
    }

    public PMMigrationStatus getMigrationStatus() {
        return migrationStatus;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public String getRole() {
        return role;
    }

    public String getState() {
        return state;
    }

    public String getTotalEmailsCreated() {
        return totalEmailsCreated;
    }

    public String getUnderstoodBackupPassphraseDate() {
        return understoodBackupPassphraseDate;
    }

    public String getVerifyKey() {
        return verifyKey;
    }

    public boolean isBreachChecked() {
        return isBreachChecked;
    }

    /**
     * The only setter in the class, so the migration status can be replaced on an already parsed
     * user.
     */
    public void setMigrationStatus(PMMigrationStatus migrationStatus) {
        this.migrationStatus = migrationStatus;
    }
}
