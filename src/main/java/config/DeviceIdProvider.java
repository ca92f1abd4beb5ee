package config;

import android.content.Context;

import prefs.PrefsUtils;

/**
 * Device facts kept in the app's preferences. Only the device-admin state is kept here.
 */
public final class DeviceIdProvider {

    private DeviceIdProvider() {
    }

    public static void setAdminEnabled(Context context, boolean adminEnabled) {
        PrefsUtils.putBoolean(context, "device_admin_enabled", adminEnabled);
    }
}
