/*
 * Base activity for the app's screens. On create it registers a receiver that finishes the
 * activity when the application-termination broadcast arrives, and it unregisters that receiver on
 * destroy. On resume it applies the tapjacking preference to the decor view and records the class
 * name with ScreenTracker; on pause it resets that to an empty string. The window uses 32-bit RGBA
 * format once attached.
 */
package com.brarilia.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brarilia.passwordmanager.AppPreferences;

import prefs.ScreenTracker;

public abstract class BaseFragmentActivity extends FragmentActivity {
    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            finish();
        }
    }

    public FinishReceiver finishReceiver;

    /**
     * Swallows any exception from unregisterReceiver, so onDestroy does not throw if the receiver
     * is not currently registered.
     */
    public void unregisterReceiverSafely(final BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishReceiver = new FinishReceiver();
        IntentFilter filter = new IntentFilter("com.brarilia.android.action.APPLICATION_TERMINATION");
        // From Android 13 a receiver registered at runtime must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from triggering this finish.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiverSafely(finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        ScreenTracker.setCurrentScreen("");
    }

    @Override
    public void onResume() {
        super.onResume();

        final View decorView = getWindow().getDecorView();

        // filter touches while obscured when tapjacking prevention is on
        if (AppPreferences.isTapjackingPrevent(this)) {
            decorView.setFilterTouchesWhenObscured(true);
        } else {
            decorView.setFilterTouchesWhenObscured(false);
        }

        // Set on each resume and cleared on each pause, so the tracker holds only the activity in
        // the foreground.
        ScreenTracker.setCurrentScreen(getClass().getName());
    }
}
