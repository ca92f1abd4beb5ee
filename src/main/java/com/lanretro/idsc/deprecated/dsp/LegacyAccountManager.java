/*
 * Reads legacy sign-on data from private SharedPreferences: an account record and a map of OIDC
 * entries, each stored as encrypted text that DataCipher decrypts and Gson parses. setContext()
 * must run first. It stores the context and caches the account, which getNA(), getNaGuid() and
 * hasValidAccount() read from the static field. Decrypt and parse failures are caught and give
 * null or an empty map.
 */
package com.lanretro.idsc.deprecated.dsp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.MainThread;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyAccountManager {

    public static Context context;

    public static Account account;

    /*
     * Initialize with {@link Context}.
     * By default if you <b>do not</b> call this method,
     * exception will be thrown when getting/checking to avoid outside issue
     */
    public static void setContext(Context ctx) {
        // The context must be set before loadAccount(), which calls checkContext() and throws
        // otherwise.
        context = ctx;
        account = loadAccount();
    }

    public static void checkContext() {
        if (context == null) {
            throw new NullPointerException(
                    "Context is null. Please setContext(Context) first.");
        }
    }

    public static Account loadAccount() {
        // Returns null when nothing is stored, or when decryption or parsing throws.
        checkContext();
        final String key = "CrossAppSso";

        final SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        final String data = prefs.getString("Account", null);

        Account storedAccount;
        if (data != null) {
            try {
                storedAccount = new Gson().fromJson(new DataCipher(context).decrypt(data), Account.class);
            }catch (Exception e){
                return  null;
            }
        } else {
            storedAccount = null;
        }
        return storedAccount;
    }

    /**
     * Read OIDC information map.
     * @return key and value mapping of OIDC information.
     */
    public static Map<String, String> loadOidcMap() {
        // There is no checkContext() here, so a null context fails with an uncaught
        // NullPointerException. The "" default passes through decrypt() unchanged, so a missing
        // entry gives an empty map.
        try {
            final String PREFERENCE_NAME = "OIDC";
            final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            final String encryptedMapStr = prefs.getString("oidcinfo_map", "");
            final String mapStr = new DataCipher(context).decrypt(encryptedMapStr);
            if (!TextUtils.isEmpty(mapStr)) {
                return new Gson().fromJson(mapStr, new TypeToken<Map<String, String>>() {}.getType());
            }
        } catch (JsonSyntaxException | UnsupportedEncodingException | GeneralSecurityException e) {
            // Ignore
        }
        return new HashMap<>();
    }

    /**
     * Remove the MyVault account information from the SharedPreferences.
     */
    @MainThread
    public static void clearAccount() {

        // Clear account.
        final String key = "CrossAppSso";
        final SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);

        // Clear old data in CrossAppSso SharedPreferences.
        prefs.edit()
                .remove("Account")
                .remove("oidcinfo_map")
                .commit();
        // The OIDC map lives in its own file, so its entry is removed there too. commit() writes
        // each change synchronously.
        context.getSharedPreferences("OIDC", Context.MODE_PRIVATE).edit()
                .remove("oidcinfo_map")
                .commit();
    }

    public static String getNA() {
        checkContext();
        // Reads the account cached by setContext(), not the stored record, so a newly stored
        // account shows only after another setContext().
        return account != null ? account.getUsername() : null;
    }

    public static String getNaGuid() {
        checkContext();
        return account != null ? account.getAccountGuid() : null;
    }

    /**
     * Try to get SSO Refresh Access Token.
     */
    public static String getRefreshToken() {
        checkContext();
        try {
            // Read the main information.
            Map<String, String> oidcInfo = loadOidcMap();
            // Expects JSON such as {"oidc_tokens":{"refresh_token":"r1"}}, which yields "r1". A
            // missing nested object or field throws JSONException, which is caught below and gives
            // null.
            if (oidcInfo.get("com.lanretro.crossappsso.AccountManager.oidcToken") != null) {
                JSONObject tokenJSON = new JSONObject(oidcInfo.get("com.lanretro.crossappsso.AccountManager.oidcToken"));
                JSONObject oidcTokens = tokenJSON.getJSONObject("oidc_tokens");
                if (oidcTokens != null) {
                    return oidcTokens.getString("refresh_token");
                }
            }
        } catch (JsonSyntaxException | JSONException e) {
            // Ignore bad JSON cases.
        }
        return null;
    }

    public static boolean hasValidAccount() {
        // True only when the cached account exists and both the refresh token and the username are
        // non-empty. A null account short-circuits before any preferences are read.
        return !(account == null || Strings.isNullOrEmpty(getRefreshToken())
                || Strings.isNullOrEmpty(getNA()));
    }

}
