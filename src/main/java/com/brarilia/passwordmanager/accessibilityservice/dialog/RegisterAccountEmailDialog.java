/*
 * Offers the user's profile email to a registration form in the target app. show loads the
 * UserProfile, copies its email together with the package, state, hint and autoSubmit into static
 * fields, and opens the dialog. setupContent passes these to a RegisterEmailAdapter, with the
 * dialog itself as listener. When the adapter reports a chosen account, onAccountSelected closes
 * the window and fills the form through the stored FormFillState. An authentication result of true
 * calls serviceState.authenticate.
 */
package com.brarilia.passwordmanager.accessibilityservice.dialog;

import androidx.core.content.res.ResourcesCompat;
import android.widget.TextView;

import com.brarilia.oauth2.model.UserProfile;
import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.accessibilityservice.FormFillState;
import com.brarilia.passwordmanager.accessibilityservice.adapters.RegisterEmailAdapter;
import com.brarilia.passwordmanager.accessibilityservice.items.AccountItem;
import com.brarilia.passwordmanager.activities.BaseActivity;
import com.brarilia.passwordmanager.utils.SessionTracker;

import java.util.ArrayList;

public class RegisterAccountEmailDialog extends BaseDialog implements RegisterEmailAdapter.RegisterEmailListener {

    private static final String logTag = RegisterAccountEmailDialog.class.getSimpleName();

    private RegisterEmailAdapter adapter;
    private static FormFillState serviceState;
    private static String targetPackage, hint, email;
    private static boolean autoSubmit;

    public static void show(String targetPackage, FormFillState serviceState, String hint, boolean autoSubmit) {
        UserProfile aua = UserProfile.load();
        RegisterAccountEmailDialog.targetPackage = targetPackage;
        RegisterAccountEmailDialog.serviceState = serviceState;
        // The email is copied when show runs, so later profile changes do not reach a dialog that
        // is already open.
        email = aua.email;
        RegisterAccountEmailDialog.hint = hint;
        RegisterAccountEmailDialog.autoSubmit = autoSubmit;

        show(new DialogCallback() {
            @Override
            public void onItemClicked(int position) {
            }
            @Override
            public void onAuthenticationResult(boolean authenticate) {
                if (authenticate) {
                    serviceState.authenticate();
                }
            }
            @Override
            public void onActionClicked(String text) {
            }
        }, RegisterAccountEmailDialog.class);
    }

    @Override
    protected int getLayoutId() {
        return -1;
    }

    @Override
    protected void setupContent() {
        ArrayList<String> emails = new ArrayList<>();

        final TextView textView = contentView
                .findViewById(R.id.fill_title);
        textView.setText(getText(R.string.app_launcher_name));
        textView.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_light));

        // Without a profile email the adapter gets an empty list. With one, the entry is the
        // use_my_email format filled with that address.
        if (email != null) {
            emails.add(String.format(getString(R.string.use_my_email), email));
        }

        adapter = new RegisterEmailAdapter(targetPackage, emails, hint, autoSubmit, this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void setupActions() {
    }

    @Override
    protected String getDialogName() {
        return "Register";
    }

    @Override
    public void onDestroy() {
        PManagerApplication.onWindowDestroyed();
        com.squareup.a.a.a();
        super.onDestroy();
    }

    @Override
    public void onAccountSelected(AccountItem accountItem) {
        // The window closes with id 0 before the fill starts.
        close(0);

        BaseActivity.setSkipAppReset(true);
        // The session timer uses the singleton's context, while the fill goes to the serviceState
        // that was passed to show.
        SessionTracker.Companion.resetTimer(FormFillState.getInstance().context);

        serviceState.accountSelected = true;
        serviceState.fill(accountItem);
    }
}
