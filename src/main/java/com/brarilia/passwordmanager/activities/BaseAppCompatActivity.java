/*
 * Base activity for the app's screens: on create it sends users who aren't allowed to a disabled
 * screen, resumes an interrupted logout, and applies the screenshot-blocking window flag from
 * preferences. While resumed, an inner handler listens on the default EventBus, registered in
 * onResume and unregistered in onStop, for logout and boolean-state events. A logout shows a
 * progress dialog on the UI thread and hands off to LogoutUtils; an unauthorized-token event first
 * asks for a new auth token and logs out only if that fails.
 */
package com.brarilia.passwordmanager.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.brarilia.passwordmanager.AppPreferences;
import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.authentication.activities.AuthActivity;
import com.brarilia.passwordmanager.backend.models.PMAuthResponse;
import com.brarilia.passwordmanager.logout.LogoutUtils;
import com.brarilia.passwordmanager.logout.LogoutUtils.LogoutType;
import com.brarilia.passwordmanager.userAccount.user.UserDataManager;
import com.brarilia.passwordmanager.utils.LockUtils;

import analytics.AnalyticsTracker;
import app.logout.BooleanState;
import app.logout.LogoutInfo;
import prefs.ProgressDialogHelper;
import settings.SettingsStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import de.greenrobot.event.EventBus;

public class BaseAppCompatActivity extends AppCompatActivity {

  public static final String logTag = BaseAppCompatActivity.class.getSimpleName();
  public static String getLogTag() {
    return logTag;
  }

  /**
   * Replaced each time showProgressDialog runs; the previous one is dismissed first so at most one
   * stays open.
   */
  public ProgressDialogHelper progressDialog;
  public EventHandler eventHandler = new EventHandler();

  public final void showProgress() {
    // runOnUiThread lets event and network callbacks call this from other threads.
    runOnUiThread(this::showProgressDialog);
  }

  public void hideProgress() {
    runOnUiThread(this::dismissProgressDialog);
  }

  public final void showProgressDialog() {
    // Skips the dialog on a finishing activity; the text is the logging-out string because
    // logoutUser is the caller here.
    if (!isFinishing()) {
      dismissProgressDialog();
      progressDialog = new ProgressDialogHelper(this);
      progressDialog.show(getString(R.string.SETTINGS_LOGGING_OUT));
    }
  }

  public final void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  public void logoutUser(LogoutType logoutReason, String cause) {
    showProgress();
    LogoutUtils.Companion.logout(this, logoutReason, cause);
  }

  public void redirectToAuth() {
    // Clears the setup-complete flag, then opens authentication and closes this screen.
    AppPreferences.clearSetupComplete(this);
    AuthActivity.Companion.launch(this);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Returns before the window flag setup when not allowed, since the activity is finishing.
    if (!UserDataManager.Companion.isAllowed()) {
      AppDisabledActivity.Companion.start(this, UserDataManager.Companion.getEmbargoStatus());
      finish();
      return;
    } else if (AppPreferences.isLogoutInProgress(this)) {
      logoutUser(LogoutType.PARTIAL_LOGOUT, null);
    }

    if (AppPreferences.isPreventScreenshots(this)) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  public void onDestroy() {
    AnalyticsTracker.getInstance().release();
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Checked first because EventBus rejects registering the same subscriber twice.
    if (!EventBus.getDefault().isRegistered(eventHandler)) {
      EventBus.getDefault().register(eventHandler);
    }

    View decorView = getWindow().getDecorView();
    if (AppPreferences.isTapjackingPrevent(this)) {
      // With the preference on, touches are dropped while another window covers this one.
      decorView.setFilterTouchesWhenObscured(true);
    } else {
      decorView.setFilterTouchesWhenObscured(false);
    }
  }

  @Override
  public void onStop() {
    hideProgress();
    // Pairs with the register in onResume so events stop reaching a stopped screen.
    EventBus.getDefault().unregister(eventHandler);
    super.onStop();
  }

  /**
   * Internal event handler class
   */
  public class EventHandler {

    /**
     * EventBus calls this for each posted LogoutInfo, dispatching by parameter type.
     */
    public void onEvent(final LogoutInfo event) {
      if (event.getLogoutType() == LogoutType.UNAUTHORIZED_TOKEN) {
        // request a new auth token before logging out
        UserDataManager manager = new UserDataManager();
        manager.requestAuthToken(BaseAppCompatActivity.this, new Callback<PMAuthResponse>() {
          @Override
          public void onResponse(Call<PMAuthResponse> call,
              Response<PMAuthResponse> response) {
            // The new token is stored only when the response, body and token are all present; the
            // lock screen then opens instead of logging out.
            if (response.isSuccessful() && response.body() != null && response.body().getData().getAuthToken() != null) {
              SettingsStore.setAuthToken(response.body().getData().getAuthToken());

              LockUtils.Companion.openLockScreen(BaseAppCompatActivity.this, false, true);
            } else {
              // not authorized
              logoutUser(event.getLogoutType(), LogoutType.UNAUTHORIZED_OE_TOKEN.getCause());
            }
          }

          @Override
          public void onFailure(Call<PMAuthResponse> call,
              Throwable throwable) {
            // A network failure is treated like a rejected token.
            logoutUser(event.getLogoutType(), LogoutType.UNAUTHORIZED_OE_TOKEN.getCause());
          }
        });
      } else {
        logoutUser(event.getLogoutType(), event.getMessage());
      }

    }

    public void onEvent(final BooleanState event) {
      // A disabled state sends the user to authentication unless this screen is already finishing.
      if (!isFinishing() && !event.getEnabled()) {
        redirectToAuth();
      }
    }
  }
}
