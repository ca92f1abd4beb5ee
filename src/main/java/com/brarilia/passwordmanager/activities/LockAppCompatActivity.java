/*
 * Adds app locking to BaseAppCompatActivity. Static flags shared by every instance track whether a
 * lock is due: onPause arms it only when the window lacks focus, and onResume disarms it, then
 * either asks LockUtils to lock or unlocks with keys from KeyStoreManager. launchingExternal is
 * set before starting other activities and on back navigation so the next resume skips the lock,
 * and every onResume clears it. Launch helpers catch missing or forbidden targets, mostly clearing
 * the flag, and some fall back to system settings.
 */
package com.brarilia.passwordmanager.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brarilia.passwordmanager.AppPreferences;
import com.brarilia.passwordmanager.utils.LockUtils;
import com.brarilia.passwordmanager.utils.AppUtils;

import app.crypto.keystore.KeyStoreManager;

public class LockAppCompatActivity extends BaseAppCompatActivity {

  /**
   * Static, so shared by all screens in the process: the next resumed screen sees what the last
   * paused one set.
   */
  public static boolean lockRequired = false;
  public static boolean windowHasFocus = false;
  /**
   * Lets one focus loss be ignored; onWindowFocusChanged consumes it.
   */
  public static boolean skipFocusLock;
  /**
   * Passed to LockUtils.lockIfNeeded on resume; this class never changes it.
   */
  public boolean needsUnlock = false;
  public static boolean launchingExternal;
  /** True while LockScreenActivity is on screen, so no second lock screen is opened. */
  private static boolean lockScreenShowing;
  /**
   * Request code that onActivityResult checks.
   */
  static final int REQUEST_LAUNCH_EXTERNAL = 7643;

  public static void launchFragmentForResult(Fragment fragment, Intent intent, int requestCode) {
    try {
      setLaunchingExternal(true);
      // On failure nothing happens and launchingExternal stays true until the next onResume clears
      // it.
      fragment.startActivityForResult(intent, requestCode);
    } catch (ActivityNotFoundException | SecurityException e) {
      // do nothing
    }
  }

  public static void armLock() {
    // A pause while the window still has focus does not arm the lock.
    if (!windowHasFocus) {
      lockRequired = true;
    }
  }

  public static void disarmLock() {
    lockRequired = false;
  }

  public static boolean isLockRequired() {
    return lockRequired;
  }

  public static boolean isLockScreenShowing() {
    return lockScreenShowing;
  }

  public static void setLockScreenShowing(boolean showing) {
    lockScreenShowing = showing;
  }

  public static boolean isLaunchingExternal() {
    return launchingExternal;
  }

  public static void setLockRequired(boolean lockRequired) {
    LockAppCompatActivity.lockRequired = lockRequired;
  }

  public static void setLaunchingExternal(boolean launchingExternal) {
    LockAppCompatActivity.launchingExternal = launchingExternal;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    if (requestCode == REQUEST_LAUNCH_EXTERNAL) {
      // For this request, OK marks the coming resume as in-app; any other result closes this
      // screen.
      if (resultCode == RESULT_OK) {
        setLaunchingExternal(true);
      } else {
        finish();
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  public static boolean launchActivity(Context context, Intent intent) {
    try {
      setLaunchingExternal(true);
      context.startActivity(intent);
      // Returns false after clearing the flag so the next resume is not treated as in-app.
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      // do nothing
      setLaunchingExternal(false);
      return false;
    }
  }

  public static void launchActivityForResult(Activity activity, Intent intent, int requestCode) {
    try {
      LockAppCompatActivity.setLaunchingExternal(true);
      activity.startActivityForResult(intent, requestCode);
    } catch (ActivityNotFoundException | SecurityException e) {
      // do nothing
      LockAppCompatActivity.setLaunchingExternal(false);
    }
  }

  public void hideKeyboard() {
    View view = this.getCurrentFocus();

    if (view != null) {
      view.clearFocus();

      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (AppPreferences.isPreventScreenshots(this)) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  public void onBackPressed() {
    // Going back counts as in-app navigation, so the screen below won't lock on resume.
    setLaunchingExternal(true);
    hideKeyboard();
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    // Arms before handing off; the next onResume decides what to do.
    armLock();
    super.onPause();
  }

  @Override
  public void onResume() {
    disarmLock();

    View decorView = getWindow().getDecorView();
    decorView.setFilterTouchesWhenObscured(AppPreferences.isTapjackingPrevent(this));

    final boolean lockNeeded = isLockNeeded();
    final String authKey = KeyStoreManager.getKey(null);
    final String authKeyForEncryption = KeyStoreManager.getFileKey(null);

    // A missing auth key forces the lock path even when isLockNeeded is false.
    if (lockNeeded || authKey == null) {
      // just lock after resume
      LockUtils.Companion.lockIfNeeded(this, false, needsUnlock);
    } else {
      // immediately retrieve auth key and file encryption key
      LockUtils.Companion.unlockWithKeys(this, authKey, authKeyForEncryption);
    }

    // no matter what
    LockAppCompatActivity.setLaunchingExternal(false);
    // Cleared on every resume, so each set covers one navigation only.
    super.onResume();
  }

  public boolean isLockNeeded() {
    // Locks only when LockUtils.Companion.getTag() is true and this resume doesn't follow an
    // in-app launch or back.
    return LockUtils.Companion.getTag() && !LockAppCompatActivity.isLaunchingExternal();
  }

  public void startActivitySafely(Intent intent) {
    try {
      // Falls back to system settings when launching fails; launchActivity already catches both
      // exceptions, so this catch is a second guard.
      if (!launchActivity(this, intent)) {
        AppUtils.openSystemSettings(this);
      }
    } catch (ActivityNotFoundException | SecurityException e) {
      AppUtils.openSystemSettings(this);
    }
  }

  public void startActivityForResultSafely(Intent intent, int requestCode) {
    try {
      setLaunchingExternal(true);
      startActivityForResult(intent, requestCode);
    } catch (ActivityNotFoundException | SecurityException e) {
      setLaunchingExternal(false);
      AppUtils.openSystemSettings(this);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Records focus for armLock; with skipFocusLock set, a focus loss is recorded as focused and
    // the flag cleared, so the following pause doesn't arm the lock.
    LockAppCompatActivity.windowHasFocus = hasFocus;
    if (LockAppCompatActivity.skipFocusLock && !hasFocus) {
      LockAppCompatActivity.skipFocusLock = false;
      LockAppCompatActivity.windowHasFocus = true;
    }

    super.onWindowFocusChanged(hasFocus);
  }
}
