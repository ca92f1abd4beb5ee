package com.brarilia.passwordmanager.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.brarilia.passwordmanager.logout.LogoutUtils;

import java.io.Serializable;

public class LogoutIntentService extends IntentService {

    private static final String logTag = "LogoutIntentService";

    public LogoutIntentService(String name) {
        super(name);
    }

    public LogoutIntentService() {
        super(logTag);
    }

    /**
     * The enum goes in as a Serializable extra under the key "LogoutType", and logoutFromIntent
     * reads it back from the same intent.
     */
    public static void start(Context context, LogoutUtils.LogoutType logoutType) {
        Intent intent = new Intent(context, LogoutIntentService.class);
        intent.putExtra("LogoutType", logoutType);
        context.startService(intent);
    }

    /**
     * Runs on the IntentService worker thread, handling one intent at a time. A missing extra or
     * one of another type logs out as UNKNOWN.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Serializable extra = intent.getSerializableExtra("LogoutType");
        LogoutUtils.Companion.logout(this, extra instanceof LogoutUtils.LogoutType
                ? (LogoutUtils.LogoutType) extra : LogoutUtils.LogoutType.UNKNOWN, null);
    }
}
