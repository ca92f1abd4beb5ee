package app.jobs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;

import logging.Logger;

import java.lang.reflect.Modifier;

/**
 * this is a utility class which provides methods to check various system properties to find satisfied/un-satisfied {@link ConstraintJob}
 */
public class ConstraintUtils {

    public ConstraintUtils() {
    }

    /**
     * @param constraintJobName name of constraints.
     * @return true if constraintJobName is instantiable and found.
     * false otherwise.
     */
    public boolean isInstantiableConstraint(String constraintJobName) {
        boolean isInstantiable = false;

        try {
            // The one-argument forName also initialises the class and runs its static
            // initialisers. Only ClassNotFoundException is caught, so other loading errors
            // propagate, and a null name throws.
            Class<?> aClass = Class.forName(constraintJobName);
            isInstantiable = ConstraintJob.class.isAssignableFrom(aClass);
            if (isInstantiable) {
                final Class<?> enclosingClass = aClass.getEnclosingClass();
                final int modifiers = aClass.getModifiers();
                // A nested class must be static because an inner class needs an outer instance to
                // construct. It must also be public and not abstract; constructors are not
                // checked.
                isInstantiable = (enclosingClass == null || Modifier.isStatic(modifiers))
                        && Modifier.isPublic(modifiers)
                        && !Modifier.isAbstract(modifiers);
            }
        } catch (ClassNotFoundException exception) {
            isInstantiable = false;
        }

        return isInstantiable;
    }

    /**
     * @return true if battery level is at or above the given percentage.
     */
    public boolean isBatteryAbove(Context context, int percentage) {
        // A null receiver only reads the sticky battery intent, and nothing stays registered.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = -1;
        if (intent != null) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
        // level > 0 is tested first, so when intent is null (level -1) the extras are never read.
        // Example: level 45 with scale 50 gives 0.9 × 100 = 90, which passes for percentage 90.
        // Level 0 always returns false, even for percentage 0.
        return level > 0 && (int) (((float) level / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)) * 100) >= percentage;
    }

    /**
     * Is there an active network connection currently available?
     *
     * @return true if there is an active network connection
     */
    public boolean isNetworkConnected(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * check for metered network.
     *
     * @return true if current network is metered.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean isNetworkMetered(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.isActiveNetworkMetered();
    }

    /**
     * check whether the active network is connected and roaming.
     *
     * @return true if the active network is connected and roaming.
     */
    public boolean isRoaming(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isRoaming());
    }

    /**
     * @return true if device is charging
     * false otherwise.
     */
    public boolean isCharging(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            Logger.error("CS_Utils", "fail to get battery charging state. return false.");
            return false;
        }

        // A missing status counts as not charging, and only BATTERY_STATUS_CHARGING returns true,
        // so a full battery on the charger returns false.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
        // Are we charging?
        return BatteryManager.BATTERY_STATUS_CHARGING == status;

    }

    /**
     * @return true if current using network is not charged by operator.
     * false otherwise.
     */
    public boolean isUnmeteredConstraintMet(Context context) {
        Logger.info("CS_Utils", "checking unmetered constraint");
        // Goes through DependencyProvider rather than this object, so a reassigned provider
        // instance changes the result. isMeteredConstraintMet calls its own methods directly
        // instead.
        ConstraintUtils utils = DependencyProvider.getInstance().getConstraintUtils();
        return utils.isNetworkConnected(context) && !utils.isNetworkMetered(context);
    }

    /**
     * @return true if current using network is charged by operator.
     * false otherwise.
     */
    public boolean isMeteredConstraintMet(Context context) {
        Logger.info("CS_Utils", "checking metered constraint");
        return isNetworkConnected(context) && isNetworkMetered(context);
    }

    /**
     * @return true if screen is turned off.
     */
    public boolean isScreenOff(Context context) {
        return !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }
}
