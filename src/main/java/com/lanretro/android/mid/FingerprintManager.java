package com.lanretro.android.mid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives this installation its machine id (mid): a random UUID made on first use and kept in the
 * app's preferences.
 */
public class FingerprintManager {
    private static final FingerprintManager INSTANCE = new FingerprintManager();
    private UUID mid;

    public static FingerprintManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        if (mid != null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("mid", Context.MODE_PRIVATE);
        String stored = prefs.getString("mid", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("mid", stored).apply();
        }
        mid = UUID.fromString(stored);
    }

    /**
     * Null until initialize has run.
     */
    public synchronized UUID getMid() {
        return mid;
    }
}
