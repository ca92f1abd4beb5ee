package admin;

import android.content.Context;

/**
 * The device-admin policy of this process: in force while the app is a device administrator.
 * The app declares no device-admin policies, so nothing else is applied.
 */
public final class DeviceAdminPolicy {

    private static volatile boolean inForce;

    private DeviceAdminPolicy() {
    }

    public static void apply(Context context, boolean adminEnabled) {
        inForce = adminEnabled;
    }
}
