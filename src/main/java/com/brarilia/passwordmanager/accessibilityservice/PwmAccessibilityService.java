/*
 * Accessibility service that watches events from other apps and passes the relevant ones to a
 * shared AutofillMonitor, which either fills fields or dismisses its dialogs. Each event must pass
 * a chain of checks in onAccessibilityEvent before it is routed: setup and login preferences, a
 * non-null package, not this app's own package, no keyguard, an interactive screen and the package
 * filter. The monitor is fetched in onCreate. The foreground notification is raised when the
 * service connects, or on a later event if that failed. The accessibility-on preference is set on
 * connect and cleared on destroy.
 */
package com.brarilia.passwordmanager.accessibilityservice;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.app.NotificationCompat;

import autofill.AutofillMonitor;

import com.brarilia.passwordmanager.AppPreferences;
import com.brarilia.passwordmanager.BuildConfig;
import com.brarilia.passwordmanager.tracking.Tracking;
import com.brarilia.passwordmanager.tracking.TrakingUtilsKt;
import com.brarilia.passwordmanager.utils.AutofillSetupHelper;
import com.brarilia.passwordmanager.utils.PackageFilters;

public class PwmAccessibilityService extends AccessibilityService {

    /**
     * Stays false while overlay permission is missing, so each passing event retries
     * startForegroundNotification until startForeground has been reached.
     */
    public boolean foregroundStarted;

    /**
     * Assigned in onCreate; every forward and dismiss in onAccessibilityEvent goes through this
     * instance.
     */
    public AutofillMonitor accessibilityHandler;

    /**
     * Starts the service only when AutofillSetupHelper reports that overlays can be shown; any
     * exception from startService is logged and not rethrown.
     */
    public static void start(final Context context) {
        if (!AutofillSetupHelper.canShowOverlay(context)) {
            return;
        }
        try {
            Intent startIntent = new Intent(context, PwmAccessibilityService.class);
            context.startService(startIntent);
        } catch (Exception e) {
            Log.e("PwmAccessibilityService", "Error while starting accessibility service", e);
        }
    }

    public final boolean canDrawOverlays() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Returns true (skip) for an empty name, for a system package, or for a package that
     * PackageFilters knows as a browser but does not class as a browser package; every other
     * package is processed.
     */
    public final boolean isIgnoredPackage(final CharSequence packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return true;
        }
        final String packagePath = (String) packageName;
        if (TextUtils.isEmpty(packagePath)) {
            return true;
        }
        return PackageFilters.INSTANCE.isSystemPackage(packagePath) || (!PackageFilters.INSTANCE.isBrowserPackage(packagePath) && PackageFilters.INSTANCE.isKnownBrowser(packagePath));
    }

    /**
     * Without overlay permission this returns before anything is posted, leaving foregroundStarted
     * false.
     */
    public final void startForegroundNotification() {
        if (!canDrawOverlays()) {
            return;
        }
        final NotificationManager mgr = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        NotificationChannel notificationChannel = new NotificationChannel("pwm_accessibility", "pwm_accessibility_service", NotificationManager.IMPORTANCE_DEFAULT);
        if (mgr != null) {
            mgr.createNotificationChannel(notificationChannel);
        }
        final Notification myNotification = new NotificationCompat.Builder(this, "pwm_accessibility").setContentTitle(getString(2131886408)).setContentText(getString(2131887512)).setSmallIcon(2131231097).build();
        // FLAG_NO_CLEAR keeps a "clear all" in the notification shade from removing it while the
        // service is in the foreground.
        myNotification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(1029, myNotification);
        foregroundStarted = true;
        TrakingUtilsKt.logEvent(Tracking.accessibilityNotificationShown, null);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Nothing happens, not even the notification, until setup is finished and the user is
        // logged in.
        if (!AppPreferences.isSetupComplete(getApplicationContext())) {
            return;
        }
        if (!AppPreferences.isUserLoggedInAtOe(getApplicationContext())) {
            return;
        }
        if (event == null || event.getPackageName() == null) {
            return;
        }

        // Covers the case where onServiceConnected ran before overlay permission was granted.
        if (!foregroundStarted) {
            startForegroundNotification();
        }
        // Events from this app's own package are never forwarded to the monitor.
        if (ownPackageName.contentEquals(event.getPackageName())) {
            return;
        }

        final Context appCtx = getApplicationContext();

        final KeyguardManager keyguardManager = (KeyguardManager) appCtx.getSystemService(Context.KEYGUARD_SERVICE);
        // While the lock screen is shown, open dialogs are dismissed and nothing is filled.
        if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
            accessibilityHandler.dismissDialogs();
            return;
        }
        PowerManager powerManager = (PowerManager) appCtx.getSystemService(Context.POWER_SERVICE);
        // With the screen not interactive the event is dropped, but dialogs are left as they are.
        if (powerManager != null && !powerManager.isInteractive()) {
            return;
        }
        // Ignored packages are dropped; when the package name contains "launcher", the monitor's
        // dialogs are dismissed as well.
        if (isIgnoredPackage(event.getPackageName())) {
            if (event.getPackageName().toString().contains("launcher")) {
                accessibilityHandler.dismissDialogs();
            }
            return;
        }
        // Only click, focus, window-state and window-content events are handled; any other type is
        // dropped.
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                //If the event has no source node
                if (event.getSource() == null) {
                    // A click or focus without a source node closes dialogs instead of forwarding
                    // the event.
                    accessibilityHandler.dismissDialogs();
                    break;
                }
                AccessibilityNodeInfo info = null;
                try {
                    info = getRootInActiveWindow();
                } catch (IllegalStateException e) {
                    // the root window may not be available
                }
                // Forwards only when the active window belongs to the event's package, so click
                // and focus events from a window that is not in front are ignored.
                if (info != null && info.getPackageName().equals(event.getPackageName())) {
                    accessibilityHandler.onAccessibilityEvent(event);
                }
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                //Don't trigger on window events of Android system UI
                if ("com.android.systemui".contentEquals(event.getPackageName())) {
                    accessibilityHandler.dismissDialogs();
                } else {
                    accessibilityHandler.onAccessibilityEvent(event);
                }
                break;
        }
    }

    @Override
    public void onCreate() {
        TrakingUtilsKt.logEvent(Tracking.accessibilityServiceStarted, null);
        // Must run before events arrive, because onAccessibilityEvent calls the monitor without a
        // null check.
        accessibilityHandler = AutofillMonitor.getInstance();
    }

    @Override
    public void onDestroy() {
        TrakingUtilsKt.logEvent(Tracking.accessibilityServiceStopped, null);
        // Marks the service as off in preferences, undoing the flag set in onServiceConnected.
        AppPreferences.setAccessibilityOn(this, false);
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onServiceConnected() {
        // First attempt to go foreground; if overlay permission is missing, onAccessibilityEvent
        // retries later.
        startForegroundNotification();
        AppPreferences.setAccessibilityOn(this, true);
    }

    public final String ownPackageName = BuildConfig.APPLICATION_ID;
}
