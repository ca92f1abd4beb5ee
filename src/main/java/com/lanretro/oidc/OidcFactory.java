/*
 * Central source of the objects the oidc classes depend on: the job engine, a Gson that leaves out
 * fields marked SkipInJson, refresher builders, token stores, Volley request queues and the two
 * preference stores. Each method except getJobScheduler and getSharedPreferences builds a new
 * object per call.
 */
package com.lanretro.oidc;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cache.PreferenceCache;
import app.jobs.JobEngine;
import com.android.volley.toolbox.Volley;

public class OidcFactory {

    /**
     * Public and not final, so getInstance returns whatever factory is assigned here at the time
     * of the call.
     */
    public static OidcFactory instance = new OidcFactory();

    public static OidcFactory getInstance() {
        return instance;
    }

    public JobEngine getJobScheduler() {
        return JobEngine.getInstance();
    }

    public Gson createGson() {
        // A Gson built here ignores accessToken and expiresIn in both directions, because those
        // fields carry SkipInJson.
        OidcTokens.AnnotatedFieldExclusion exclusion = new OidcTokens.AnnotatedFieldExclusion();
        return new GsonBuilder().setExclusionStrategies(exclusion).create();
    }

    public TokenRefresher.RefresherBuilder newRefresherBuilder(Context context, String url) {
        return new TokenRefresher.RefresherBuilder(context, url);
    }

    public OidcTokenStore newTokenStore(Context context) {
        return new OidcTokenStore(context);
    }

    public RequestQueue newRequestQueue(@NonNull Context context) {
        return Volley.newRequestQueue(context);
    }

    public PreferenceCache getTokenCache(Context context, String namespace) {
        return new PreferenceCache(context,"OIDC_SSOCache",namespace);
    }

    public SharedPreferences getSharedPreferences(Context context) {
        // In these files the only key written to this store is valid_oidc_tokens.
        return context.getSharedPreferences("OIDC", Context.MODE_PRIVATE);
    }
}
