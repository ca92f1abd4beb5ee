/*
 * Reads and writes the SSO settings (host name, machine id, user agent and trusted keys) in the
 * CrossAppSso preferences file that SsoFactory supplies. Getters fall back to defaults when a key
 * is absent, and setters write asynchronously with apply.
 */
package com.lanretro.crossappsso;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SsoPreferences {
    public final Context appContext;

    public SsoPreferences(Context context) {
        appContext = context.getApplicationContext();
    }

    public String getSsoHostName() {
        // Falls back to login.sso.example when no host name has been saved.
        return SsoFactory.getInstance().getPreferences(appContext).getString("ssoHostName", "login.sso.example");
    }

    public String getMachineId() {
        // Falls back to an empty string when unset, so callers never get null here.
        return SsoFactory.getInstance().getPreferences(appContext).getString("MachineId", "");
    }

    public List<byte[]> getTrustedKeys() {
        SharedPreferences prefs = SsoFactory.getInstance().getPreferences(appContext);
        // Copied into a new set because the set returned by getStringSet must not be modified.
        Set<String> storedKeys = new HashSet<>(prefs.getStringSet("TrustedKeys", new HashSet<String>()));
        // The set has no defined order, so the order of the returned list is not defined either.
        List<byte[]> trustedkeys = new ArrayList<>(storedKeys.size());
        for (String encodedKey : storedKeys) {
            // Each entry is Base64 text decoded to raw key bytes; a malformed entry makes
            // Base64.decode throw IllegalArgumentException, which ends the whole call.
            trustedkeys.add(Base64.decode(encodedKey, Base64.DEFAULT));
        }
        return trustedkeys;
    }

    public String getUserAgent() {
        return SsoFactory.getInstance().getPreferences(appContext).getString("UserAgent", "");
    }

    public void setSsoHostName(@NonNull String ssoHostName) {
        SharedPreferences prefs = SsoFactory.getInstance().getPreferences(appContext);
        // apply updates the in-memory values at once, so a read right after this sees the new
        // value, but the write to disk finishes in the background.
        prefs.edit().putString("ssoHostName", ssoHostName).apply();
    }

    public void setMachineId(@NonNull String machineId) {
        SharedPreferences prefs = SsoFactory.getInstance().getPreferences(appContext);
        prefs.edit().putString("MachineId", machineId).apply();
    }

    public void setUserAgent(@NonNull String userAgent) {
        SharedPreferences prefs = SsoFactory.getInstance().getPreferences(appContext);
        prefs.edit().putString("UserAgent", userAgent).apply();
    }
}
