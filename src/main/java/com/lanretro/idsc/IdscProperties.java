/*
 * Keeps the IDSC layer's settings in one static Properties object and gives typed getters for
 * service URLs, identifiers, intervals and timeouts. setProperties installs the object; each
 * getter then reads its key, trims the text and falls back to a built-in default when the key is
 * absent. Most string getters also return their default when no object has been set, while
 * getDataStoreV2URL, getTenantId and getChallengeV2Url have no usable default and throw
 * IllegalStateException instead. Integer settings go through getIntProperty, and the paired
 * setters write back into the same shared object, so a later get sees the new value.
 */
package com.lanretro.idsc;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Properties;

/**
 * IDSC Properties
 *
 * This class is encapsulating the access of properties related to IDSC layer.
 *
 */

public final class IdscProperties {

    /**
     * Shared by every getter and setter and null until setProperties runs. Getters with a null
     * check then return their defaults, but getDataStoreV2URL, getTenantId, getChallengeV2Url and
     * setIntProperty use it directly, so they need setProperties to have been called first or they
     * throw NullPointerException.
     */
    public static Properties properties;
    public static final String TENANT_ID="tenant_id";
    public static final String CHALLENGE_V2_URL = "challengeV2_url";
    public static final String KEY_PROPERTY_NKS_URL = "nks_url";
    public static final String KEY_PROPERTY_DATASTORE_URL = "datastore_url";
    public static final String KEY_PROPERTY_DATASTORE_URLV2 = "datastoreV2_url";
    public static final String KEY_PROPERTY_SSO_CLIENT_ID = "sso_client_id";
    public static final String KEY_PROPERTY_ACCOUNTMANAGEMENT_URL = "accountmanagement_url";
    public static final String KEY_PROPERTY_SSO_URL = "sso_url";
    public static final String KEY_PROPERTY_SPOC_CONNECTION_TIMEOUT = "spoc_connection_timeout";
    public static final String KEY_PROPERTY_SPOC_SOCKET_READ_TIMEOUT = "spoc_socket_read_timeout";
    public static final String KEY_PROPERTY_SPOC_INITIAL_DELAY = "spoc_init_delay";
    public static final String KEY_PROPERTY_SPOC_RETRY_DELAY = "spoc_retry_delay";
    public static final String KEY_PROPERTY_SPOC_MAX_RETRY_DELAY = "spoc_max_retry_delay";
    public static final String KEY_PROPERTY_SPOC_MAX_SYNCS_PRE_HOUR = "spoc_max_syncs_pre_hour";
    public static final String KEY_PROPERTY_SPOC_RATE_LIMIT_SLEEP = "spoc_rate_limit_sleep";
    public static final String KEY_PROPERTY_SPOC_URL = "spoc_url";

    /**
     * This method is setting properties
     *
     * @param properties
     *     Properties object hold the pass properties
     */
    public static void setProperties(Properties properties) {
        // Stores the caller's object itself, not a copy, so later changes the caller makes to it,
        // and writes from setIntProperty, are seen by every getter.
        IdscProperties.properties = properties;
    }

    /**
     * This method is returning Nks url
     *
     * @return the URL of NKS
     */
    public static String getNksURL() {
        // With no object set, the default is returned at once, since calling getProperty on null
        // would throw.
        if (null == properties) {
            return "https://ks.vendor.example/ksapi";
        }
        // The default applies only when the key is absent; a key that is present with a blank
        // value trims to an empty string, not to the default.
        return properties.getProperty(KEY_PROPERTY_NKS_URL, "https://ks.vendor.example/ksapi").trim();
    }

    /**
     * This method is returning datastore url
     *
     * @return the URL of datastore
     */
    public static String getDataStoreURL() {
        if (null == properties) {
            return "https://api.vendor.example/api/1/datastores";
        }
        return properties.getProperty(KEY_PROPERTY_DATASTORE_URL,
                "https://api.vendor.example/api/1/datastores").trim();
    }

    /**
     * This method is returning new datastore url
     *
     * @return the URL of datastore
     */
    public static String getDataStoreV2URL() {
        // A null default makes an absent key come back as null, which the next check turns into an
        // IllegalStateException; there is no null check on properties here.
        String dataStoreUrl = properties.getProperty(KEY_PROPERTY_DATASTORE_URLV2, null);
        if (dataStoreUrl == null) {
            throw new IllegalStateException("No DataStore URL is provided");
        }
        // A value of only whitespace passes the null check and comes back as an empty string.
        return dataStoreUrl.trim();
    }

    /**
     * This method is returning sso client id string
     *
     * @return sso client id
     */
    public static String getClientId() {
        if (null == properties) {
            return "SSO_CLIENT_ID_PLACEHOLDER";
        }
        return properties.getProperty(KEY_PROPERTY_SSO_CLIENT_ID,
                "SSO_CLIENT_ID_PLACEHOLDER").trim();
    }

    /**
     * This method is returning AccountManagementURL url
     *
     * @return the URL of accountmanagement
     */
    public static String getAccountManagementURL() {
        if (null == properties) {
            return "https://api.vendor.example/api/1";
        }
        return properties.getProperty(KEY_PROPERTY_ACCOUNTMANAGEMENT_URL,
                "https://api.vendor.example/api/1").trim();
    }

    /**
     * This method is returning SSO url
     *
     * @return the URL of SSO
     */
    public static String getSsoURL() {
        if (null == properties) {
            return "https://login.vendor.example";
        }
        return properties.getProperty(KEY_PROPERTY_SSO_URL,
                "https://login.vendor.example").trim();
    }

    /**
     * This method is returning Seamless On Board URL
     *
     * @return the URL of Seamless On Board Status
     */
    public static String getSeamlessOnBoardURL() {
        if (null == properties) {
            return "https://identitysafe.vendor.example/content/ui/seamless-onboarding-page.html?payload";
        }
        return properties.getProperty(KEY_PROPERTY_SEAMLESS_ON_BOARD_URL,
                "https://identitysafe.vendor.example/content/ui/seamless-onboarding-page.html?payload").trim();
    }

    public static String getAwsIdentityPool() {
        if (null == properties) {
            return "IDENTITY_POOL_ID_PLACEHOLDER";
        }
        return properties.getProperty(KEY_PROPERTY_IDENTITY_POOL_ID,
                "IDENTITY_POOL_ID_PLACEHOLDER").trim();
    }

    public static String getPingUrl() {
        if (null == properties) {
            return "https://stats.vendor.example/n/p";
        }
        return properties.getProperty(KEY_PROPERTY_PING_SERVER,
                "https://stats.vendor.example/n/p").trim();
    }

    public static String getIdSafeDomain() {
        if (null == properties) {
            return "login.vendor.example/sso/oidc1/token";
        }
        return properties.getProperty(KEY_PROPERTY_IDENTITY_SAFE_DOMAIN,
                "login.vendor.example/sso/oidc1/token").trim();
    }

    public static String getFaviconURL() {
        if (null == properties) {
            return "https://cdn.vendor.example/idsafe/images/v1/favicons/npw_%s_favicon.ico";
        }
        // The default holds one %s, so the result is a format pattern, not a finished URL.
        return properties.getProperty(KEY_PROPERTY_FAV_ICON,
                "https://cdn.vendor.example/idsafe/images/v1/favicons/npw_%s_favicon.ico").trim();
    }

    public static String getEnvironment() {
        if (null == properties) {
            return "prod";
        }
        return properties.getProperty(KEY_PROPERTY_ENVIRONMENT,
                "prod").trim();
    }

    public static String getCCTV3URL() {
        if (null == properties) {
            return "https://connect-int.vendor.example/cloudconnect/home";
        }
        return properties.getProperty(KEY_PROPERTY_CCT_LOGIN_URLV3,
                "https://connect-int.vendor.example/cloudconnect/home").trim();
    }

    /**
     * Returned as unparsed text, so a non-numeric configured value reaches the caller unchanged,
     * unlike the int settings read through getIntProperty.
     */
    public static String getDayInterval() {
        if (null == properties) {
            return "86400000";//one day
        }
        return properties.getProperty(KEY_PROPERTY_DAY_INTERVAL,
                "86400000").trim();
    }

    public static String getWeekInterval() {
        if (null == properties) {
            return "604800000";//one week
        }
        return properties.getProperty(KEY_PROPERTY_WEEK_INTERVAL,
                "604800000").trim();
    }

    public static int getSocketTimeout() {
        // Read through getIntProperty, so a missing or unparsable value gives 300000.
        return getIntProperty(KEY_PROPERTY_SOCKET_TIMEOUT, 300000/*ms*/);
    }

    /**
     * With no object set it returns defaultVal at once; otherwise it reads the key, trims the text
     * and parses it as a decimal int.
     */
    public static int getIntProperty(String key, int defaultVal) {
        if (null == properties) {
            return defaultVal;
        }

        // Using the default's own text when the key is absent makes it parse back to the same
        // number: 1000 becomes "1000", then 1000.
        String value = properties.getProperty(key, String.valueOf(defaultVal));
        try {
            // defaultVal is overwritten only when parsing succeeds. Example: " 5000 " trims to
            // "5000" and returns 5000, while "abc", "" or "3000000000" (past the int range) throw
            // NumberFormatException and leave the default in place.
            defaultVal = Integer.parseInt(value.trim());
        } catch (Exception e) {
            // The failure is only logged as a warning and not rethrown, so the caller just gets
            // the default.
            Log.w("IdscProperties", String.format("getIntProperty(): parse '%s' to int failed: %s", value, e.getMessage()));
        }
        return defaultVal;
    }

    public static int getSpocMaxSyncsPerHour() {
        return  getIntProperty(KEY_PROPERTY_SPOC_MAX_SYNCS_PRE_HOUR, 1000);
    }

    /**
     * Goes through setIntProperty, so the value set here is what getSpocMaxSyncsPerHour returns
     * next.
     */
    public static void setSpocMaxSyncsPerHour(int value) {
        setIntProperty(KEY_PROPERTY_SPOC_MAX_SYNCS_PRE_HOUR, value);
    }

    /**
     * Stores the decimal text in the shared object, where getIntProperty parses it back later.
     * properties is used without a null check, so setProperties must run first.
     */
    public static void setIntProperty(String key, int value) {
        properties.setProperty(key, String.valueOf(value));
    }

    /**
     * Each Spoc timing setting is a getter and setter pair on one key, both going through
     * getIntProperty and setIntProperty.
     */
    public static int getSpocConnectionTimeout() {
        return  getIntProperty(KEY_PROPERTY_SPOC_CONNECTION_TIMEOUT, 60000/*ms*/);
    }

    public static void setSpocConnectionTimeout(int connectionTimeout) {
        setIntProperty(KEY_PROPERTY_SPOC_CONNECTION_TIMEOUT, connectionTimeout);
    }

    public static int getSpocSocketReadTimeout() {
        return  getIntProperty(KEY_PROPERTY_SPOC_SOCKET_READ_TIMEOUT, 300000/*ms*/);
    }

    public static void setSpocSocketReadTimeout(int m_socketReadTimeout) {
        setIntProperty(KEY_PROPERTY_SPOC_SOCKET_READ_TIMEOUT, m_socketReadTimeout);
    }

    public static int getSpocInitialDelay() {
        return  getIntProperty(KEY_PROPERTY_SPOC_INITIAL_DELAY, 1000/*ms*/);
    }

    public static void setSpocInitialDelay(int initialDelay) {
        setIntProperty(KEY_PROPERTY_SPOC_INITIAL_DELAY, initialDelay);
    }

    public static int getSpocRetryDelay() {
        return  getIntProperty(KEY_PROPERTY_SPOC_RETRY_DELAY, 60000/*ms*/);
    }

    public static void setSpocRetryDelay(int retryDelay) {
        setIntProperty(KEY_PROPERTY_SPOC_RETRY_DELAY, retryDelay);
    }

    public static int getSpocMaxRetryDelay() {
        return  getIntProperty(KEY_PROPERTY_SPOC_MAX_RETRY_DELAY, 2400000/*ms*/);
    }

    public static void setSpocMaxRetryDelay(int maxRetryDelay) {
        setIntProperty(KEY_PROPERTY_SPOC_MAX_RETRY_DELAY, maxRetryDelay);
    }

    public static int getSpocRateLimitSleep() {
        return  getIntProperty(KEY_PROPERTY_SPOC_RATE_LIMIT_SLEEP, 21600000/*ms*/);
    }

    public static void setSpocRateLimitSleep(int rateLimitSleep) {
        setIntProperty(KEY_PROPERTY_SPOC_RATE_LIMIT_SLEEP, rateLimitSleep);
    }

    /**
     * Unlike the int Spoc settings, this one is read as text, with the same null fallback as the
     * other URL getters.
     */
    public static String getSpocURL() {
        if (null == properties) {
            return "https://spoc-pool.vendor.example";
        }

        return properties.getProperty(KEY_PROPERTY_SPOC_URL,
                "https://spoc-pool.vendor.example").trim();
    }

    /**
     * Keys used by getters earlier in the class; they are compile-time constants, so declaring
     * them after their use is legal.
     */
    public static final String KEY_PROPERTY_SOCKET_TIMEOUT = "socket_timeout";
    public static final String KEY_PROPERTY_ENVIRONMENT = "environment";
    public static final String KEY_PROPERTY_IDENTITY_SAFE_DOMAIN = "idsafe_domain";
    public static final String KEY_PROPERTY_FAV_ICON = "favicon_url";
    public static final String KEY_PROPERTY_PING_SERVER = "ping_server_url";
    public static final String KEY_PROPERTY_IDENTITY_POOL_ID = "identity_pool_id";
    public static final String KEY_PROPERTY_DAY_INTERVAL = "day_interval";
    public static final String KEY_PROPERTY_WEEK_INTERVAL = "week_interval";
    public static final String KEY_PROPERTY_CCT_LOGIN_URLV3 = "cctV3_url";
    public static final String KEY_PROPERTY_SEAMLESS_ON_BOARD_URL = "seamless_on_board_url";

    @NonNull
    public static String getTenantId() {
        // The empty default means an absent key and a blank value both reach the exception below,
        // so the method returns only non-empty text, which keeps the @NonNull promise.
        String tenantID = properties.getProperty(TENANT_ID, "").trim();
        if (TextUtils.isEmpty(tenantID)) {
            throw new IllegalStateException("No Tenant ID is provided");
        }
        return tenantID;
    }

    @NonNull
    public static String getChallengeV2Url() {
        // Same pattern as getTenantId: an absent or blank value throws, so this key must be
        // configured before the call.
        String challengeV2Url = properties.getProperty(CHALLENGE_V2_URL, "").trim();
        if (TextUtils.isEmpty(challengeV2Url)) {
            throw new IllegalStateException("No ChallengeV2Url is provided");
        }
        return challengeV2Url;
    }
}
