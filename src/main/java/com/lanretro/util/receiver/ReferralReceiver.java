/*
 * Handles the Play Store install-referrer broadcast. It first checks that the intent's extras can
 * be read, then splits the referrer query string into key/value pairs. The raw string goes to
 * PreferenceUtils, and the pairs are written to the 'ReferralParams.prefs' preferences file. A
 * utm_content value is URL-decoded and parsed again as its own query string, and those nested
 * pairs are written to the same file.
 */
package com.lanretro.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;

import app.security.DebugLog;
import app.security.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver {
    /**
     * Splits on '&', then on '='. A pair with more than one '=' is cut at the first one, so
     * 'a=b=c' gives key 'a' and value 'b=c'. Pieces such as 'a' or 'a=' are dropped because
     * String.split discards trailing empty strings. A later duplicate key replaces an earlier one.
     */
    public static Map<String,String> parseParams(String referrer) {
        Map<String,String> params = new HashMap<String,String>();
        String[] paramsList = referrer.split("&");
        for (String param : paramsList) {
            String[] keyAndValue = param.split("=");
            if (keyAndValue.length == 2) {
                params.put(keyAndValue[0], keyAndValue[1]);
                DebugLog.verbose(
                        "ReferralReceiver",
                        String.format(
                                "  refer param: %s = %s",
                                keyAndValue[0],
                                keyAndValue[1]
                        )
                );
            } else if (keyAndValue.length > 2) {
                int secondEq = param.indexOf("=");
                String key = param.substring(0, secondEq);
                String value = param.substring(secondEq + 1);
                params.put(key, value);
                DebugLog.verbose(
                        "ReferralReceiver",
                        String.format("  refer param: %s = %s", key, value)
                );
            }
        }

        return params;
    }

    public static void saveReferralString(Context context, String referralString) {
        PreferenceUtils.putString(context, "ReferralString", "referral_string", referralString);
    }

    public static void storeReferralParams(
            Context context,
            Map<String,String> referralParams
    ) {
        SharedPreferences referralPrefs = context.getSharedPreferences(
                "ReferralParams.prefs",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = referralPrefs.edit();
        for (Map.Entry<String,String> param: referralParams.entrySet()) {
            String value = param.getValue();
            if (value != null) {
                // Keys are stored lowercased and trimmed, but the utm_content test uses the raw
                // key, so 'UTM_CONTENT' is stored without its nested pairs being parsed.
                String key = param.getKey().toLowerCase().trim();
                editor.putString(key, value);
                if (param.getKey().equals("utm_content")) {
                    DebugLog.debug("ReferralReceiver", "  utm_content: " + value);

                    String decodedValue;
                    try {
                        decodedValue = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        DebugLog.error(
                                "ReferralReceiver",
                                "UnsupportedEncodingException: decode failed: " + value,
                                e
                        );
                        return;
                    } catch (IllegalArgumentException e) {
                        DebugLog.error(
                                "ReferralReceiver",
                                "IllegalArgumentException: decode failed: " + value,
                                e
                        );
                        // A malformed escape such as '%zz' skips only the nested parsing; the raw
                        // utm_content value was already put above.
                        continue;
                    }

                    Map<String,String> contentParams = parseParams(decodedValue);
                    if (contentParams == null) {
                        return;
                    }

                    // Nested pairs are committed through their own editor before this editor
                    // commits at the end, so a key present in both maps ends with the outer value.
                    storeParams(context, contentParams);
                }
            }
        }
        editor.commit();
    }

    /**
     * Same key normalisation as storeReferralParams; entries with null values are skipped.
     */
    public static void storeParams(Context context, Map<String,String> params) {
        SharedPreferences referralPrefs = context.getSharedPreferences(
                "ReferralParams.prefs",
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = referralPrefs.edit();
        for (Map.Entry<String,String> param: params.entrySet()) {
            String value = param.getValue();
            if (value != null) {
                String key = param.getKey().toLowerCase().trim();
                editor.putString(key, value);
            }
        }
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.verbose("ReferralReceiver", "onReceive()");

        // Touch the extras so that a malformed bundle fails here
        try {
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                // containsKey makes the bundle unpack its contents, so a bundle that cannot be
                // read throws here and the broadcast is ignored.
                extras.containsKey(null);
            }
        } catch (Exception e) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Any action other than the install-referrer one is ignored.
        if (!action.equals("com.android.vending.INSTALL_REFERRER")) {
            return;
        }

        String referrer = intent.getStringExtra("referrer");
        DebugLog.debug("ReferralReceiver", "  referrer: " + referrer);
        if (referrer == null || referrer.length() == 0) {
            return;
        }

        Map<String,String> referreralParams = parseParams(referrer);
        if (referreralParams == null) {
            return;
        }

        // The raw string is saved before the parsed pairs.
        saveReferralString(context, referrer);
        storeReferralParams(context, referreralParams);
    }
}
