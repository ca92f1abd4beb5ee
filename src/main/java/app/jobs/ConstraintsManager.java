/*
 * Keeps three separate listener lists for battery, network and screen changes, and lazily
 * registers one BroadcastReceiver per list on the application context. The receiver for a list is
 * created and registered when that list gets its first listener, and it is unregistered and set to
 * null when removal empties the list. When a receiver fires, it calls every listener in its list
 * through notifyListeners. The battery receiver listens only for the next change of charging
 * state, and it re-registers itself with a new filter each time the power is connected or
 * disconnected.
 */
package app.jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * Registers receivers for battery, network and screen changes and notifies the listeners.
 */
public class ConstraintsManager {
  public interface ConstraintListener {
    void onConstraintChanged();
  }

  private final Context context;
  private BroadcastReceiver networkReceiver;
  private final List<ConstraintListener> networkListeners;
  private BroadcastReceiver batteryReceiver;
  private final List<ConstraintListener> batteryListeners;
  private final List<ConstraintListener> screenListeners;
  private BroadcastReceiver screenReceiver;

  public ConstraintsManager(Context context) {
    // The application context is kept so that registering and unregistering always use the same
    // long-lived context, whatever context the caller passed in.
    this.context = context.getApplicationContext();
    networkListeners = new ArrayList<ConstraintListener>();
    batteryListeners = new ArrayList<ConstraintListener>();
    screenListeners = new ArrayList<ConstraintListener>();
  }

  private boolean addListener(List<ConstraintListener> targetCollection, ConstraintListener listener) {

    // Duplicates are rejected and return false, so each add method creates a receiver only after a
    // listener is really added.
    if (targetCollection.contains(listener)) {
      Logger.log("ConstraintsManager", "listener already registered");
      return false;
    } else {

      return targetCollection.add(listener);
    }

  }

  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  public void notifyListeners(List<ConstraintListener> list) {
    // Iterates over a copy, so a listener that adds or removes listeners from inside
    // onConstraintChanged does not disturb this loop.
    List<ConstraintListener> listLoc = new ArrayList<ConstraintListener>(list);
    for (ConstraintListener c : listLoc) {
      c.onConstraintChanged();
    }
    listLoc.clear();

  }

  public void addBatteryListener(ConstraintListener batteryListener) {

    if (addListener(batteryListeners, batteryListener)) {
      // Only the first battery listener creates and registers the receiver, and later listeners
      // share it.
      if (batteryReceiver == null) {
        batteryReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Logger.log("ConstraintsManager", "Received broadcast for action : " + action);
            // Listeners are notified before the filter is swapped. A listener may call
            // removeBatteryListener here, which unregisters the receiver and sets it to null, so
            // the next line checks for null first.
            notifyListeners(batteryListeners);
            if (batteryReceiver != null && (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action))) {
              // unregister the battery receiver
              ConstraintsManager.this.context.unregisterReceiver(batteryReceiver);
              // keep the current receiver
              BroadcastReceiver br = batteryReceiver;
              // The field is cleared before the emptiness check, so the receiver stays null and
              // unregistered when no battery listeners remain.
              batteryReceiver = null;
              // register it again with a filter for the new charging state
              if (!batteryListeners.isEmpty()) {
                // The same receiver instance is restored so that registerBatteryReceiver can
                // register it again with a filter that fits the new charging state.
                batteryReceiver = br;

                registerBatteryReceiver();
              }
            }

          }


        };
        registerBatteryReceiver();
      }
    }
  }

  private void registerBatteryReceiver() {
    // Guards against registering a null receiver. addBatteryListener and onReceive set the field
    // before they call this method.
    if (batteryReceiver == null) {
      Logger.log("ConstraintsManager", "Instance must be created before using this method");
      return;
    }
    IntentFilter intentFilter = new IntentFilter();
    // While the device is charging, the receiver watches battery changes and unplugging. Otherwise
    // it waits only for power to be connected, and the next connect or disconnect makes onReceive
    // swap the filter.
    if (DependencyProvider.getInstance().getConstraintUtils().isCharging(context)) {
      intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
      intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    } else {
      intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
    }
    context.registerReceiver(batteryReceiver, intentFilter);
  }

  public void addNetworkListener(ConstraintListener networkListener) {
    if (addListener(networkListeners, networkListener)) {
      // The first network listener creates the receiver, which notifies on every connectivity
      // broadcast and does not look at the intent.
      if (networkReceiver == null) {
        networkReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            notifyListeners(networkListeners);
          }
        };
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, intentFilter);
      }
    }

  }

  public void addScreenListener(ConstraintListener screenListener) {
    if (addListener(screenListeners, screenListener)) {
      if (screenReceiver == null) {
        screenReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            notifyListeners(screenListeners);
          }
        };
        // A single receiver catches both screen-off and screen-on and notifies the same list for
        // either one.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenReceiver, intentFilter);
      }
    }

  }

  @VisibleForTesting(otherwise = 2)
  public void removeListener(List<ConstraintListener> targetListenerCollection, ConstraintListener targetConstraintListener) {
    // Removing a listener that was never added does nothing.
    if (targetListenerCollection.contains(targetConstraintListener)) {
      targetListenerCollection.remove(targetConstraintListener);
    }

  }


  public void removeBatteryListener(ConstraintListener batteryListener) {
    removeListener(batteryListeners, batteryListener);
    // Unregistering when the list becomes empty and setting the field to null lets the next add
    // call create and register a fresh receiver.
    if (batteryListeners.isEmpty()) {
      if (batteryReceiver != null) {
        context.unregisterReceiver(batteryReceiver);
        batteryReceiver = null;
      }
    }
  }

  public void removeNetworkListener(ConstraintListener networkListener) {
    removeListener(networkListeners, networkListener);
    if (networkListeners.isEmpty()) {
      if (networkReceiver != null) {
        context.unregisterReceiver(networkReceiver);
        networkReceiver = null;
      }
    }
  }

  public void removeScreenListener(ConstraintListener screenListener) {
    removeListener(screenListeners, screenListener);
    if (screenListeners.isEmpty()) {
      if (screenReceiver != null) {
        context.unregisterReceiver(screenReceiver);
        screenReceiver = null;
      }
    }
  }

}
