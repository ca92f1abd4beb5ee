/*
 * Keeps OIDC token records for each requester id and keeps them fresh. All records live as one
 * JSON map from requester id to OidcInfo JSON under oidcinfo_map in the PreferenceCache, and each
 * save also writes the JSON list of requester ids to the shared preferences; every read or write
 * reloads or rewrites the whole map. Saving tokens schedules a daily RefreshJob, which refreshes
 * each stale record through performRefresh, fetchTokens and TokenRefresher. It then stores the new
 * tokens, or removes the record when the server reports expiry.
 */
package com.lanretro.oidc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import cache.PreferenceCache;
import app.jobs.ConstraintJob;
import app.jobs.ConstraintSet;
import app.jobs.JobEngine;
import app.jobs.JobInfo2;
import logging.Logger;

public class OidcTokenStore {

    /**
     * The store keeps no other state, so separate instances read and write the same data.
     */
    public Context context;

    public OidcTokenStore(Context context) {
        this.context = context;
    }

    /**
     * Scheduled Job for refreshing OIDC tokens.
     */
    public static class RefreshJob extends ConstraintJob {

        /**
         * pendingJobs starts at the number of records, and each record decrements it once: right
         * away when the record is still fresh, or in whichever refresh callback fires. finish runs
         * when the count reaches zero. Example: with three records and one stale, two immediate
         * decrements bring it to 1, and the refresh callback then brings it to 0 and finishes.
         */
        @Override
        public void startWork(final Context context, JobEngine jobEngine, JobInfo2 jobInfo,
                              int flags) {
            long timeNow = System.currentTimeMillis();
            final OidcTokenStore tokenStore = OidcFactory.getInstance().newTokenStore(context);
            final Map<String, String> oidcMap = tokenStore.getOidcInfoMap();
            final AtomicInteger pendingJobs = new AtomicInteger(oidcMap.keySet().size());
            // With no records there are no callbacks to call finish, so it is called here.
            if (oidcMap.isEmpty()) {
                finish();
                return;
            }
            for (String id : oidcMap.keySet()) {
                final OidcInfo info = OidcInfo.fromJson(oidcMap.get(id));
                // Refresh once more than half of the refresh token lifetime has passed.
                if (timeNow - info.getLastRefreshTime() >
                        info.refreshTokenLifetime * 0.5) {
                    // Example: with a lifetime of 7 days in milliseconds, a record last refreshed
                    // 4 days ago is refreshed and one refreshed 3 days ago is skipped.
                    final String requester = id;
                    // Job refreshes always request scope openid. performRefresh has already stored
                    // the new tokens, or removed the record, before these callbacks run.
                    tokenStore.performRefresh(requester, info, "openid",
                        new RefreshCallback() {
                        @Override
                        public void onSuccess(String accessToken) {
                            Logger.info("OidcTokens.RefreshJob", "Get oidc token success.");
                            if (pendingJobs.decrementAndGet() <= 0) {
                                finish();
                            }
                        }

                        @Override
                        public void onExpired() {
                            Logger.info("OidcTokens.RefreshJob", "Refresh token is expired.");
                            if (pendingJobs.decrementAndGet() <= 0) {
                                finish();
                            }
                        }

                        @Override
                        public void onError() {
                            Logger.info("OidcTokens.RefreshJob", "Failed to refresh oidc token.");
                            if (pendingJobs.decrementAndGet() <= 0) {
                                finish();
                            }
                        }
                    });
                } else {
                    if (pendingJobs.decrementAndGet() <= 0) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Returns the crossapp_sso_requester_id entry from the manifest metadata of the app. It
     * returns null when there is no metadata, no such key, a value that is not a string, or when
     * the package is not found.
     */
    public static String getRequesterId(Context context){
        ApplicationInfo app;
        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle == null) {
                return null;
            }

            for (String key : bundle.keySet()) {
                if(key.equals("crossapp_sso_requester_id")){
                    return bundle.getString(key);
                }
            }
        } catch (PackageManager.NameNotFoundException ignored){}
        return null;
    }

    /**
     * Manual refresh request.
     */
    public static void fetchTokens(@NonNull Context context, @NonNull OidcTokens tokens,
                                   @NonNull String configEndpoint, @NonNull String scope,
                                   @NonNull String userAgent, @NonNull String machineId,
                                   @NonNull TokenCallback callback) {
        if (TextUtils.isEmpty(tokens.refreshToken)) {
            // Do not send a request if it is empty.
            callback.onExpired();
            return;
        }
        // The requester id taken from app metadata becomes the redirect uri of the request; it is
        // not the requesterId of the stored record.
        TokenRefresher refresher = OidcFactory.getInstance().newRefresherBuilder(context,
                configEndpoint)
                .setScope(scope)
                .setUserAgent(userAgent)
                .setMachineId(machineId)
                .build(getRequesterId(context), tokens);
        // The result arrives only through callback, asynchronously, after the endpoint lookup and
        // the POST.
        refresher.refresh(callback);
    }

    /**
     * Save the oidc tokens for given requester id and schedule the refresh job if it is not
     * scheduled yet.
     * @return true for success; false otherwise
     */
    @MainThread
    public boolean saveTokens(@NonNull String requesterId, @NonNull OidcTokens tokens,
                           long refreshTokenLifetime, @NonNull String configEndpoint,
                           @NonNull String machineId, @Nullable String userAgent) {
        boolean result = true;
        // The new record is stamped with the current time and replaces any earlier record for the
        // same requester.
        if (putOidcInfo(requesterId, new OidcInfo(tokens, refreshTokenLifetime,
                configEndpoint, machineId, userAgent))) {
            JobEngine jobEngine = OidcFactory.getInstance().getJobScheduler();
            // Scheduling only when no job is registered under the class name of RefreshJob keeps a
            // single periodic job, however often tokens are saved.
            if (jobEngine.getJobInfo(RefreshJob.class.getName()) == null) {
                ConstraintSet constraint = new ConstraintSet.ConstraintSetBuilder(0L)
                    .addFlagTwo()
                    .addFlagOne()
                    .addFlagFour()
                    .build();
                jobEngine.scheduleJob(new JobInfo2.JobInfoBuilder(RefreshJob.class)
                        .setPeriodicInterval(24 * 60 * 60 * 1000)
                        .addNetworkConstraint(constraint)
                        .build());
                Logger.debug("OidcTokens", "Scheduled token refresh job.");
            }
        } else {
            result = false;
            Logger.warn("OidcTokens", "Failed to add or update the oidc token information.");
        }
        return result;
    }

    /**
     * Reloads the map so the records of other requesters are kept, replaces the JSON for this
     * requester and rewrites both stores; the result is whatever saveInfoMap returns.
     */
    public final boolean putOidcInfo(String requesterId, OidcInfo info) {
        Map<String, String> oidcInfoMap = getOidcInfoMap();
        // toJson uses the factory Gson, so the access token and the expiry are not persisted.
        oidcInfoMap.put(requesterId, info.toJson());
        return saveInfoMap(oidcInfoMap);
    }

    public final void cancelRefreshJob() {
        JobEngine.getInstance().cancelJob(RefreshJob.class.getName());
    }

    /**
     * Clear all of oidc tokens as well as stop running the refresh job.
     */
    @VisibleForTesting
    public void clearAll() {
        // Clearing the namespace, the id list and the periodic job means a later saveTokens
        // schedules the job again.
        PreferenceCache cache = OidcFactory.getInstance().getTokenCache(context,
                "com.lanretro.oidc.OidcTokens");
        cache.clearAll().commit();
        OidcFactory.getInstance().getSharedPreferences(context).edit()
                .remove("valid_oidc_tokens").apply();
        cancelRefreshJob();
    }

    /**
     * Refreshes the oidc tokens of the given requester id by sending a request to fetch them.
     * If the refresh token is not valid, its information is removed from the cache.
     * @param requesterId key, which can retrieve the refresh token and other information
     * @param scope       For JWT token, this shouldn't be null or empty; For OIDC token, it can be
     *                    null when fetching new tokens.
     * @param callback    A callback includes three actions: success, expired and error.
     */
    @MainThread
    public void refreshToken(@NonNull String requesterId, String scope,
                             @NonNull RefreshCallback callback) {
        // A missing record and unreadable JSON for it both report onExpired without sending a
        // request.
        OidcInfo oidcInfo = getOidcInfo(requesterId);
        if (oidcInfo != null) {
            performRefresh(requesterId, oidcInfo, scope, callback);
        } else {
            Logger.debug("OidcTokens", "Cannot find the type of token.");
            callback.onExpired();
        }
    }

    public final boolean saveInfoMap(Map<String, String> oidcInfoMap) {
        Gson gson = new Gson();
        // The map is stored as one JSON string whose values are themselves OidcInfo JSON strings.
        String newMap = gson.toJson(oidcInfoMap, new TypeToken<Map<String, String>>(){}.getType());
        OidcFactory.getInstance().getTokenCache(context, "com.lanretro.oidc.OidcTokens")
            .putString("oidcinfo_map", newMap).commit();
        SharedPreferences preferences = OidcFactory.getInstance().getSharedPreferences(context);

        // After every save the id list matches the keys of the map.
        Set<String> requestIds = oidcInfoMap.keySet();
        String requesterIdsJson = gson.toJson(requestIds,  new TypeToken<Set<String>>(){}.getType());
        preferences.edit().putString("valid_oidc_tokens", requesterIdsJson).apply();
        return true;
    }

    @NonNull
    @VisibleForTesting
    public Map<String, String> getOidcInfoMap() {
        Map<String, String> oidcInfoMap;
        String tokensJson;
        PreferenceCache cache = OidcFactory.getInstance().getTokenCache(context,
                "com.lanretro.oidc.OidcTokens");
        // A missing key gives an empty map with nothing cleared. A present value that is empty or
        // malformed wipes all stored tokens and cancels the job before the empty map is returned.
        if (cache.contains("oidcinfo_map")) {
            tokensJson = cache.getString("oidcinfo_map", null);
            if (!TextUtils.isEmpty(tokensJson)) {
                try {
                    Gson gson = new Gson();
                    oidcInfoMap = gson.fromJson(tokensJson, new TypeToken<Map<String, String>>() {}.getType());
                    return oidcInfoMap;
                } catch (JsonSyntaxException e) {
                    Logger.warn("OidcTokens", "Failed to convert oidcInfoMap");
                    clearAll();
                }
            } else {
                Logger.warn("OidcTokens", "Failed to get oidcInfoMap");
                clearAll();
            }
        }
        oidcInfoMap = new HashMap<>();
        return oidcInfoMap;
    }

    /**
     * Get valid id token from cache. This won't send a refresh request
     * @param requesterId key which is defined by it's consumer. The id should not be null or empty.
     * @return String id token if it exists, otherwise return null.
     */
    @Nullable
    public String getIdToken(@NonNull String requesterId) {
        OidcInfo info = getOidcInfo(requesterId);
        // Read straight from the cache with no age check, unlike getRefreshToken.
        return info != null ? info.getTokens().idToken : null;
    }

    /**
     * Get Oidc information for given requester id.
     * @param requesterId should not be null or empty.
     */
    @Nullable
    @VisibleForTesting
    public OidcInfo getOidcInfo(String requesterId) {
        Map<String, String> oidcInfoMap = getOidcInfoMap();
        OidcInfo oidcInfo = null;
        try {
            Gson gson = new Gson();
            // Uses plain Gson rather than the factory one. An unknown requester gives a null
            // string, which Gson turns into null.
            oidcInfo = gson.fromJson(oidcInfoMap.get(requesterId), OidcInfo.class);
        } catch (JsonSyntaxException e) {
            Logger.exception("OidcTokens", "Error converting json to Map<String, String> class",
                    e);
        }
        return oidcInfo;
    }

    /**
     * Get the stored refresh token as long as it is not out of date.
     * @param requesterId Id for retrieving information.
     * @return the refresh token if it is available; otherwise return null
     */
    @Nullable
    public String getRefreshToken(@NonNull String requesterId) {
        OidcInfo oidcInfo= getOidcInfo(requesterId);
        if (oidcInfo != null) {
            long timeNow = System.currentTimeMillis();
            // This uses the full lifetime rather than the half that the job uses. Example: with a
            // one-day lifetime, a record refreshed 23 hours ago returns its token, while one
            // refreshed 25 hours ago is removed and null is returned.
            if (timeNow - oidcInfo.getLastRefreshTime() < oidcInfo.refreshTokenLifetime) {
                return oidcInfo.getTokens().refreshToken;
            } else {
                // Token is expired
                removeOidcInfo(requesterId);
                return null;
            }
        }
        return null;
    }

    public void performRefresh(final String requester, final OidcInfo oidcInfo, String scope,
                                final RefreshCallback callback) {
        // Converts TokenCallback results into RefreshCallback and updates storage first, so when
        // callback runs the new tokens are already saved or the record is gone. callback may be
        // null.
        TokenCallback tokenCallback = new TokenCallback() {
            @Override
            public void onSuccess(@NonNull OidcTokens tokens) {
                // setTokens also resets the refresh timestamp, which restarts the lifetime
                // countdown.
                oidcInfo.setTokens(tokens);
                putOidcInfo(requester, oidcInfo);
                if (callback != null) {
                    callback.onSuccess(tokens.accessToken);
                }
            }

            @Override
            public void onExpired() {
                // Expiry deletes the record; if it was the last one, clearAll also cancels the
                // refresh job.
                removeOidcInfo(requester);
                if (callback != null) {
                    callback.onExpired();
                }
            }

            @Override
            public void onError() {
                // An error leaves the stored record in place, so a later refresh can try again.
                if (callback != null) {
                    callback.onError();
                }
            }
        };
        // Reuses the stored endpoint, user agent and machine id, so the refresh uses the same
        // settings as the original save.
        fetchTokens(context, oidcInfo.getTokens(), oidcInfo.configOrTokenEndpoint, scope,
                oidcInfo.userAgent, oidcInfo.machineId, tokenCallback);
    }

    public void removeOidcInfo(@NonNull String requesterId) {
        Map<String, String> oidcInfoMap = getOidcInfoMap();
        oidcInfoMap.remove(requesterId);
        // Removing an id that is absent still rewrites the map, or clears and cancels when nothing
        // is left.
        if (oidcInfoMap.isEmpty()) {
            clearAll();
        } else {
            saveInfoMap(oidcInfoMap);
        }
    }

    /**
     * What store callers receive: the new access token, expiry of the refresh token, or any other
     * failure.
     */
    public interface RefreshCallback {
        void onSuccess(String accessToken);
        void onExpired();
        void onError();
    }

    /**
     * Result of a single token request, carrying the full parsed OidcTokens on success.
     */
    public interface TokenCallback {
        void onSuccess(@NonNull OidcTokens tokens);
        void onExpired();
        void onError();
    }
}
