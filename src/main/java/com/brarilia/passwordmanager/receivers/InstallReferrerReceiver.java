/*
 * Reads the install referrer extra from a broadcast and routes it by format. Strings containing
 * utm_source are URL-decoded, and their utm_source value is sent to tracking. Any other string is
 * split at the first hyphen. The part before it is stored as the install referrer in app
 * preferences, and the part after it triggers web-portal tracking when it is one of five known
 * campaign codes.
 */
package com.brarilia.passwordmanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brarilia.passwordmanager.AppPreferences;
import com.brarilia.passwordmanager.tracking.Tracking;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
    The install referrer is either URL-encoded utm parameters or of the form "source-campaign".
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (!intent.hasExtra("referrer")) return;

        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) return;

        if (referrer.contains("utm_source")) handleUtmSource(referrer);
        else {
            AppPreferences.setInstallReferrer(context, getSourcePrefix(referrer));
            trackInstallSource(getCampaignSuffix(referrer));
        }
    }

    public final String getSourcePrefix(String referrer) {
        // A leading hyphen gives an empty source: "-dsr" yields "". A string with no hyphen is
        // returned whole.
        if (referrer != null && referrer.contains("-")) return referrer.split("-")[0];

        return referrer;
    }

    public final String getCampaignSuffix(String referrer) {
        String campaignSuffix = "";
        // The -1 limit keeps trailing empty parts, so "web-" yields "" instead of a one-element
        // array whose index 1 would throw. For "web-dsr-x" the result is "dsr".
        if (referrer != null && referrer.contains("-")) campaignSuffix = referrer.split("-", -1)[1];

        return campaignSuffix;
    }

    /**
     * Used for campaigns
     * @param referrer Intent referrer
     */
    public static void handleUtmSource(String referrer) {
        try {
            String referrerEncodedUrl = URLDecoder.decode(referrer, "UTF-8");
            // The offset of 11 skips the ten letters of utm_source plus the next character,
            // normally "=". So "utm_source=google&utm_medium=cpc" leaves "google" after the split
            // on "&". Malformed percent escapes make decode throw IllegalArgumentException, which
            // is ignored, so nothing is tracked.
            String utmSubString = referrerEncodedUrl.substring(
                    referrerEncodedUrl.indexOf("utm_source") + 11);
            String utmSource = utmSubString.split("&")[0];

            if(!TextUtils.isEmpty(utmSource)) Tracking.trackUtmSource(utmSource);

        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {}
    }

    /**
     * Tracks the install source for known campaign codes
     * @param referrer campaign part of the intent referrer
     */
    public final void trackInstallSource(String referrer) {
        if (!TextUtils.isEmpty(referrer) && (referrer.equals("dsr") || referrer.equals("dmr") || referrer.equals("nsr") || referrer.equals("nsa") || referrer.equals("dsa"))) {
            Tracking.trackSourceWebPortal();
        }
    }
}
