/*
 * Activity started for a result with a server client id, which the Google template superclass
 * reads through getServerClientId. It returns RESULT_OK with the token and email, or
 * RESULT_CANCELED with an error toast when sign-in fails or no client id was given. start also
 * puts the request code into the intent.
 */
package com.brarilia.common.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brarilia.common.R;
import com.brarilia.common.authentication.googleconnect.GoogleConnectTemplateActivity;

import prefs.ProgressDialogHelper;

public class GoogleConnectActivity extends GoogleConnectTemplateActivity {

    public ProgressDialogHelper loadingDialog;
    public String clientId  = null;

    /**
     * The null check is needed because showErrorAndFinish can run in onCreate before the dialog is
     * created.
     */
    private void dismissLoadingDialog() {
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void showErrorAndFinish() {
        Toast.makeText(this, getString(R.string.gpc_request_error), Toast.LENGTH_SHORT).show();

        dismissLoadingDialog();

        setResult(RESULT_CANCELED);
        finish();
    }

    public static void start(Activity activity, String clientId, int requestCode) {
        Intent i = new Intent(activity, GoogleConnectActivity.class);
        i.putExtra("extra_client_id", clientId);
        i.putExtra("extra_request_code", requestCode);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    public String getServerClientId() {
        return clientId;
    }

    @Override
    public void onTokenReceived(String email, String token) {
        dismissLoadingDialog();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("extra_google_token", token);
        resultIntent.putExtra("extra_google_email", email);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The client id is read before super.onCreate, so it is already set if getServerClientId
        // is called during the superclass's onCreate.
        setContentView(R.layout.generic_loader_view);

        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("extra_client_id")) {
            clientId = extras.getString("extra_client_id");
        }

        super.onCreate(savedInstanceState);

        if(clientId == null) {
            // finish does not end this method, so the dialog below is still created;
            // dismissLoadingDialog tolerates the null dialog at this point.
            showErrorAndFinish();
        }

        loadingDialog = new ProgressDialogHelper(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissLoadingDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSignInFailed() {
        showErrorAndFinish();
    }
}
