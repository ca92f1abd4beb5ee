/*
 * Runs Google sign-in and then fetches an OAuth2 access token for the signed-in account. Each
 * start tries a silent sign-in, and handleSignInResult falls back to the interactive sign-in
 * screen when the status is SIGN_IN_REQUIRED. With an account email, a background TokenFetchTask
 * gets the token and calls onTokenReceived, or onSignInFailed on any failure. signInIntentPending
 * is set when the sign-in screen opens and cleared in onActivityResult. A progress dialog is shown
 * while work is pending and dismissed when results arrive or the activity pauses.
 */
package com.brarilia.common.authentication.googleconnect;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.brarilia.common.R;
import com.brarilia.common.activities.BaseFragmentActivity;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.lang.ref.WeakReference;

import com.google.android.gms.tasks.Task;

/**
 * Google+ partial template.
 *
 * The activity has implemented the Google Sign In process. In order to use it, one have to extend
 * the
 * activity and implement the abstract methods accordingly.
 * This class will emphasized the requirements for the Google Connect feature.
 *
 */
public abstract class GoogleConnectTemplateActivity extends BaseFragmentActivity
    implements GoogleApiClient.OnConnectionFailedListener {

  public static final String TAG = GoogleConnectTemplateActivity.class.getSimpleName();
  /**
   * Request code that onActivityResult matches to pick out the sign-in screen's result.
   */
  private static final int RC_SIGN_IN = 112;

  public GoogleSignInClient googleSignInClient;
  public ProgressDialog progressDialog;
  /**
   * True while the interactive sign-in screen is open; stops onStart from starting a silent
   * sign-in at the same time.
   */
  private boolean signInIntentPending;

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    dismissProgress();
    onSignInFailed();
  }

  @Override public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.setIndeterminate(true);
    configureSignInClient();
  }

  @Override public void onPause() {
    super.onPause();
    // Keeps the dialog from staying on screen while another screen, such as the sign-in screen, is
    // in front.
    dismissProgress();
  }

  /**
   * A sign-in check runs on every start unless the interactive sign-in is pending. Its result goes
   * to handleSignInResult, which may fall back to the interactive intent.
   */
  @Override public void onStart() {
    super.onStart();
    // Coming back from the sign-in screen, onStart runs before onActivityResult clears the flag,
    // so this return avoids a second sign-in racing the intent's result.
    if (signInIntentPending) {
      return;
    }
    showProgress();
    Task<GoogleSignInAccount> googleSignInAccountTask = googleSignInClient.silentSignIn();
    googleSignInAccountTask.addOnCompleteListener(this,
        task -> handleSignInResult(task));
  }

  /**
   * Called when token has been fetched for the Google sign in account.
   * @param email - E-mail of the account.
   * @param token - The oauth2 token.
   */
  public abstract void onTokenReceived(String email, String token);

  /**
   * Called when the Google account has been received but token fetching failed.
   */
  public abstract void onSignInFailed();

  /**
   * Called to retrieve the server/client Client ID.
   */
  public abstract String getServerClientId();

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == RC_SIGN_IN) {
      signInIntentPending = false;
      // Parses the sign-in screen's result into the same task form the silent path produces, so
      // both go through handleSignInResult.
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      handleSignInResult(task);
    }
  }

  /**
   * Holds the activity only weakly, so a destroyed activity is not kept alive, and its callbacks
   * are skipped once it has been collected.
   */
  public static class TokenFetchTask extends AsyncTask<Void, Void, String> {

    public final WeakReference<GoogleConnectTemplateActivity> activityRef;
    public final WeakReference<Context> contextRef;
    public final String accountName;

    public TokenFetchTask(GoogleConnectTemplateActivity activity, String accountName) {
      activityRef = new WeakReference<>(activity);
      // The application context does the token fetch, so the fetch does not depend on the activity
      // still existing.
      contextRef = new WeakReference<>(activity.getApplicationContext());
      this.accountName = accountName;
    }

    @Override public String doInBackground(Void... params) {
      Context context = contextRef.get();
      if (context != null) {
        Account account = new Account(accountName, "com.google");
        // The oauth2 prefix asks GoogleAuthUtil for an OAuth2 access token with the profile and
        // email scopes.
        String scope = "oauth2:profile email";
        try {
          return GoogleAuthUtil.getToken(context, account, scope);
        } catch (GoogleAuthException | IOException e) {
          // a failed token fetch is reported as a null token
        }
      }
      return null;
    }

    @Override public void onPostExecute(String s) {
      GoogleConnectTemplateActivity activity = activityRef.get();
      if (activity != null) {
        activity.dismissProgress();
        // A null result covers both a failed fetch and a missing context.
        if (s == null) {
          activity.onSignInFailed();
        } else {
          activity.onTokenReceived(accountName, s);
        }
      }
    }

    @Override public void onPreExecute() {
      super.onPreExecute();
      GoogleConnectTemplateActivity activity = activityRef.get();
      if (activity != null) {
        activity.showProgress();
      }
    }
  }

  private void showProgress() {
    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
  }

  private void dismissProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  public final void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
    dismissProgress();
    try {
      // getResult throws ApiException when the task failed; a success still goes to onSignInFailed
      // if the account or its email is null.
      GoogleSignInAccount account = completedTask.getResult(ApiException.class);
      String email = (account == null) ? null : account.getEmail();
      if (email == null) {
        onSignInFailed();
      } else {
        new TokenFetchTask(this, email).execute();
      }
    } catch (ApiException e) {
      int sc = e.getStatusCode();
      // SIGN_IN_REQUIRED means the silent attempt needs the user's input, so the interactive
      // screen opens; every other status is a failure.
      if (CommonStatusCodes.SIGN_IN_REQUIRED == sc) {
        startSignInIntent();
      } else {
        onSignInFailed();
      }
    }
  }

  /**
   * Runs from onCreate, so getServerClientId must be able to answer then; an id that fails
   * isValidClientId throws and stops the activity from starting.
   */
  public final void configureSignInClient() {
    String serverClientId = getServerClientId();
    if (isValidClientId(serverClientId)) {
      // Requests an ID token and a server auth code for the same client id, plus the email that
      // handleSignInResult needs.
      GoogleSignInOptions options = new GoogleSignInOptions.Builder(
          GoogleSignInOptions.DEFAULT_SIGN_IN)
          .requestIdToken(serverClientId)
          .requestEmail()
          .requestServerAuthCode(serverClientId, false)
          .build();

      googleSignInClient = GoogleSignIn.getClient(this, options);
    } else {
      throw new RuntimeException("Google server client id invalid!");
    }
  }

  /**
   * Start the Google Sign In intent.
   */
  public final void startSignInIntent() {
    Intent intent = googleSignInClient.getSignInIntent();
    // Set before launching so that the onStart that follows the return skips its silent sign-in.
    signInIntentPending = true;
    startActivityForResult(intent, RC_SIGN_IN);
  }

  public final boolean isValidClientId(String serverClientId) {
    String mustEndWith = ".apps.googleusercontent.com";
    // Example: "abc.apps.googleusercontent.com " passes once trimmed, while "abc" fails because it
    // lacks the suffix.
    if (!TextUtils.isEmpty(serverClientId) && !serverClientId.trim().endsWith(mustEndWith)) {
      return false;
    }
    return true;
  }
}
