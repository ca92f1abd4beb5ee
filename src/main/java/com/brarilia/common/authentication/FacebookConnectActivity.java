/*
 * Activity started for a result that shows a loader while the Facebook template superclass signs
 * in. It then returns RESULT_OK with the token and email extras, or RESULT_CANCELED on cancel or
 * error, with a toast on error. The same class handles share callbacks, toasting success or
 * failure before finishing. start launches it with share_action set to false.
 */
package com.brarilia.common.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brarilia.common.R;
import com.brarilia.common.authentication.facebookconnect.FBCFacebookTemplateActivity;

import prefs.ProgressDialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnectActivity extends FBCFacebookTemplateActivity {

    public ProgressDialogHelper loadingDialog;

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, FacebookConnectActivity.class);
        intent.putExtra("share_action", false);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onFacebookCancel() {
        loadingDialog.dismiss();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onFacebookAuthError() {
        showErrorAndFinish();
    }

    public final void showErrorAndFinish() {
        Toast.makeText(this, getString(R.string.fbc_request_error), Toast.LENGTH_SHORT).show();
        loadingDialog.dismiss();
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    @Override
    public void onProfileFetched(String token, JSONObject profile) {
        loadingDialog.dismiss();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("fb_token_extra", token);
        try {
            // A profile without an email leaves that extra out, but the result is still RESULT_OK
            // with the token alone.
            resultIntent.putExtra("fb__extra", profile.getString("email"));
        } catch (JSONException e) {
        }

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onShareCancelled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onShareError() {
        showErrorAndFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_loader_view);

        loadingDialog = new ProgressDialogHelper(this);
        loadingDialog.show(getString(R.string.connecting_with_facebook));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed when the activity pauses, and the shown code never shows it
        // again on resume.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onShareResult(boolean success) {
        // Both outcomes return RESULT_OK; whether the post succeeded is reported only through the
        // toast.
        Toast.makeText(this, success ? getString(R.string.post_to_facebook_success_message) : getString(R.string.post_to_facebook_error_message), Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }
}
