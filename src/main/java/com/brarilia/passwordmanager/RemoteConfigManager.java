/*
 * RemoteConfigManager wraps the shared RemoteConfig instance. The constructor sets a minimum fetch
 * interval of 86400 plus in-app defaults from an XML resource. fetchConfig starts a fetch with
 * that interval. On success, onConfigFetched activates the new values, copies the
 * tapjacking_whitelist string into AppPreferences and tells every registered ConfigListener.
 * Listeners live in a CopyOnWriteArrayList, so adding or removing one during notification does not
 * disturb the loop already in progress. loadServerPins reads a JSON PinSet from a named key and
 * never returns null.
 */
package com.brarilia.passwordmanager;

import androidx.annotation.NonNull;

import com.brarilia.passwordmanager.backend.PinSet;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import remoteconfig.BaseDataHolder;
import remoteconfig.RemoteConfig;

import com.google.android.gms.tasks.Task;

public class RemoteConfigManager {
    public static RemoteConfigManager instance;
    public final List<ConfigListener> listeners = new CopyOnWriteArrayList();
    public final RemoteConfig remoteConfig = RemoteConfig.getInstance();

    public RemoteConfigManager() {
        this.remoteConfig.setConfigSettings(new BaseDataHolder.Builder().setMinimumFetchInterval(86400L).build());
        this.remoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    /**
     * Creates the shared instance on the first call, and later calls return that same object.
     */
    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    @NonNull
    public final PinSet loadServerPins(String whichKey) {
        PinSet pinSet;
        String pinSetString = this.remoteConfig.getString(whichKey);
        try {
            pinSet = new Gson().fromJson(pinSetString, PinSet.class);
        } catch (JsonSyntaxException e) {
            pinSet = null;
        }
        if (pinSet == null) {
            return new PinSet();
        }
        return pinSet;
    }

    public void fetchConfig() {
        // Reads back the minimum interval that the constructor configured and passes it to fetch.
        this.remoteConfig.fetch(this.remoteConfig.getInfo().getConfigSettings().getMinimumFetchInterval())
                .addOnCompleteListener(task -> onConfigFetched(task));
    }

    /**
     * A failed fetch is ignored: nothing is activated, saved or announced to listeners.
     */
    public final void onConfigFetched(Task<Void> task) {
        if (task.isSuccessful()) {
            this.remoteConfig.activate();
            // Stored as raw text without parsing, under the key that
            // AppPreferences.getTapjackingWhitelist reads.
            String tapjackingWhitelistJson = this.remoteConfig.getString("tapjacking_whitelist");
            saveTapjackingWhitelist(tapjackingWhitelistJson);
            notifyListeners();
        }
    }

    public final void notifyListeners() {
        for (ConfigListener listener : this.listeners) {
            listener.onConfigChanged();
        }
    }

    @NonNull
    public PinSet getServerPinsDebug() {
        return loadServerPins("android_server_pins_debug");
    }

    public void addListener(ConfigListener configListener) {
        this.listeners.add(configListener);
    }

    public void removeListener(ConfigListener configListener) {
        this.listeners.remove(configListener);
    }

    public final void saveTapjackingWhitelist(String tapjackingWhitelist) {
        AppPreferences.setTapjackingWhitelist(PManagerApplication.Companion.getInstance(), tapjackingWhitelist);
    }

    public boolean shouldShowNewProLanding() {
        return this.remoteConfig.getBoolean("should_show_new_pro_landing");
    }
}
