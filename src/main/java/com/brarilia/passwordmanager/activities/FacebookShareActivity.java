/*
 * Runs its template parent's share flow behind a sharing progress dialog and closes with RESULT_OK
 * after a share result, or RESULT_CANCELED on cancel, auth error, share error or a fetched
 * profile. Each ending dismisses the dialog, sets the result and finishes.
 */
package com.brarilia.passwordmanager.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.brarilia.common.authentication.facebookconnect.FBCFacebookTemplateActivity;
import com.brarilia.passwordmanager.R;

import prefs.ProgressDialogHelper;

import org.json.JSONObject;

public class FacebookShareActivity extends FBCFacebookTemplateActivity {
  public ProgressDialogHelper progressDialog;

  @Override
  public void onFacebookCancel() {
    cancelAndFinish();
  }

  @Override
  public void onFacebookAuthError() {
    handleFailure();
  }

  @Override
  public void onProfileFetched(String accessToken, JSONObject profile) {
    // do nothing on share
    cancelAndFinish();
  }

  @Override
  public void onShareCancelled() {
    cancelAndFinish();
  }

  /**
   * Relies on progressDialog created in onCreate.
   */
  public final void cancelAndFinish() {
    progressDialog.dismiss();
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public void onShareError() {
    handleFailure();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.generic_loader_view);

    progressDialog = new ProgressDialogHelper(this);
    progressDialog.show(getString(R.string.FB_SHARING));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Dismisses when the screen leaves the foreground; a later ending calls dismiss again.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void onShareResult(boolean success) {
    // The result is RESULT_OK for both outcomes; only the toast tells them apart.
    Toast.makeText(this, success ? getString(R.string.post_to_facebook_success_message) : getString(R.string.post_to_facebook_error_message),
        Toast.LENGTH_LONG).show();
    progressDialog.dismiss();
    setResult(RESULT_OK);
    finish();
  }

  /**
   * Every failure ends the same way as a cancel.
   */
  private void handleFailure() {
    cancelAndFinish();
  }
}
