/*
 * Static front for the app's settings. Each getter and setter goes to SecureDatabase when it has
 * been initialized and otherwise to LegacySecureDatabase, whose getInstance throws if it has not
 * been set up. Typed helpers store the device id, user profile, GCM id, sender id and a
 * Gson-encoded license list as strings; the raw key blob goes through SecureDatabase only. The
 * class also defines the settings table's name, its two columns and the SQL that creates it.
 */
package app.security2;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brarilia.common.licensing.models.restful.License;
import com.brarilia.common.licensing.models.restful.LicenseListResponse;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SettingsStore {
    public static final String SETTINGS_GCM_ID = "settingGCMId";
    public static final String SETTINGS_REGISTERED_SERVER_DEVICE_ID = "settingRegisteredServerDeviceId";
    public static final String SETTINGS_USER_PROFILE = "settingUserProfile";
    public static final String SETTINGS_LICENSES = "settingLicenses";
    public static final String SETTINGS_KEYS = "settingKeys";
    public static final String SETTINGS_REGISTERED_PATH = "settingRegisteredPath";

    private static final String GCM_SENDER_ID = "gcm_sender_id";

    /**
     * Any RuntimeException, such as getInstance on a store that is not set up, is reported as
     * closed.
     */
    public static boolean isDatabaseOpen() {
        try {
            if (SecureDatabase.isInitialized()) {
                return SecureDatabase.getInstance().isOpen();
            }
            return LegacySecureDatabase.getInstance().isOpen();
        } catch (RuntimeException ignore) {
            return false;
        }
    }

    /**
     * With the new store, a failed decryption can return null rather than defVal.
     */
    public static String getSetting(String key, String defVal) {
        if (SecureDatabase.isInitialized()) {
            return SecureDatabase.getInstance().getString(key, SETTINGS_TABLE, defVal);
        } else {
            return LegacySecureDatabase.getInstance().getSetting(key, SETTINGS_TABLE, defVal);
        }
    }

    public static int putSetting(String key, String value) {
        if (SecureDatabase.isInitialized()) {
            return SecureDatabase.getInstance().putString(key, value, SETTINGS_TABLE);
        } else {
            return LegacySecureDatabase.getInstance().putSetting(key, value, SETTINGS_TABLE);
        }
    }

    public static String getRegisteredServerDeviceId() {
        return getSetting(SETTINGS_REGISTERED_SERVER_DEVICE_ID, "");
    }

    public static void setRegisteredServerDeviceId(String serverDeviceId) {
        putSetting(SETTINGS_REGISTERED_SERVER_DEVICE_ID, serverDeviceId);
    }

    public static String getUserProfile() {
        return getSetting(SETTINGS_USER_PROFILE, "");
    }

    public static void setUserProfile(String userProfile) {
        putSetting(SETTINGS_USER_PROFILE, userProfile);
    }

    /**
     * An empty or missing stored value gives a new empty list; otherwise the JSON is parsed as a
     * LicenseListResponse and its data list is returned.
     */
    public static List<License> getLicenses() {
        String licenseString = getSetting(SETTINGS_LICENSES, "");
        if (!TextUtils.isEmpty(licenseString)) {
            Gson gson = new Gson();
            LicenseListResponse licenses = gson.fromJson(licenseString, LicenseListResponse.class);
            return licenses.getData();
        }
        return new ArrayList<>();
    }

    /**
     * The list is wrapped in a LicenseListResponse so that getLicenses can parse it back with the
     * same type.
     */
    public static void setLicenses(List<License> licenses) {
        LicenseListResponse licenseList = new LicenseListResponse();
        licenseList.setData(licenses);
        Gson gson = new Gson();
        putSetting(SETTINGS_LICENSES, gson.toJson(licenseList));
    }

    public static String getGcmId() {
        return getSetting(SETTINGS_GCM_ID, "");
    }

    public static void setGcmId(String mGCMid) {
        putSetting(SETTINGS_GCM_ID, mGCMid);
    }

    /**
     * Works only with the new store and throws before SecureDatabase has been initialized.
     */
    public static byte[] loadEncryptionKeys() {
        return SecureDatabase.getInstance().readEncryptionKeys();
    }

    public static void setEncryptionKeys(byte[] keys) {
        SecureDatabase.getInstance().storeEncryptionKeys(keys);
    }

    public static String getGcmSenderId() {
        return getSetting(GCM_SENDER_ID, "");
    }

    public static void setGcmSenderId(String senderId) {
        putSetting(GCM_SENDER_ID, senderId);
    }

    /**
     * Both columns are NOT NULL, and settingName has no uniqueness constraint. The put methods'
     * update-then-insert is what keeps one row per name. The legacy store writes hex text into the
     * blob column.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("create table settings (" + "settingName" + " text not null, " + "settingValue" + " blob not null);");
    }


    /** This table contains key/value pairs ot be used by the application */
    public static final TableDescriptor SETTINGS_TABLE = new TableDescriptor() {
        @Override
        public String getKeyColumn() {
            return "settingName";
        }

        @Override
        public String getValueColumn() {
            return "settingValue";
        }

        @Override
        public String getName() {
            return "settings";
        }
    };
}
