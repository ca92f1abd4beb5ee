/*
 * Lists the saved accounts offered for a login form and fills the one the user picks. show stores
 * the account items in a static field and opens the dialog with a callback. setupContent shows
 * either the list or a no-accounts panel, and setupActions offers the add-account action only when
 * the list has entries. Picking an entry stamps the matching Account model with the current time,
 * stores it, requests a sync, sets state.accountSelected and calls state.fill. The add action
 * opens the register-email screen. listAccounts and accountModels are matched by position.
 */
package com.brarilia.passwordmanager.accessibilityservice.dialog;

import androidx.core.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.accessibilityservice.FormFillState;
import com.brarilia.passwordmanager.accessibilityservice.adapters.ActionAdapter;
import com.brarilia.passwordmanager.accessibilityservice.adapters.LoginAccountsAdapter;
import com.brarilia.passwordmanager.accessibilityservice.items.AccountItem;
import com.brarilia.passwordmanager.accessibilityservice.standout.Utils;
import com.brarilia.passwordmanager.activities.BaseActivity;
import com.brarilia.passwordmanager.data.AccountDataStore;
import com.brarilia.passwordmanager.models.accountModels.Account;
import com.brarilia.passwordmanager.sync.SyncManager;
import com.brarilia.passwordmanager.utils.SessionTracker;
import com.brarilia.passwordmanager.utils.TimeUtils;

import java.util.ArrayList;

public class LoginAccountsDialog extends BaseDialog {

    private static final String logTag = LoginAccountsDialog.class.getSimpleName();

    private static ArrayList<AccountItem> accounts;

    @Override
    protected String getDialogName() {
        return "Login";
    }


    @Override
    protected int getLayoutId() {
        return R.layout.login_accounts;
    }

    @Override
    protected void setupContent() {
        final TextView textView = contentView
                .findViewById(R.id.fill_title);
        textView.setText(getText(R.string.app_launcher_name));
        // The typeface is loaded from this dialog's own context, while the adapters below use the
        // FormFillState context.
        textView.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_light));

        LinearLayout noAcc = contentView.findViewById(R.id.noAccounts);

        if (accounts != null && !accounts.isEmpty()) {
            noAcc.setVisibility(View.GONE);

            ArrayList<String> accountEntries = new ArrayList<>();
            for (AccountItem cred : accounts) {
                // An entry with no email and no username but a password is shown with the
                // password-only label. An entry with an email is shown by getDisplayName even if
                // its password is empty.
                boolean onlyPassword = TextUtils.isEmpty(cred.email) && TextUtils.isEmpty(cred.username)
                        && !TextUtils.isEmpty(cred.password);
                if (onlyPassword) {
                    accountEntries.add(getString(R.string.password_only));
                } else {
                    accountEntries.add(cred.getDisplayName());
                }
            }

            LoginAccountsAdapter adapter = new LoginAccountsAdapter(FormFillState.getInstance().context,
                    accountEntries);
            listView.setAdapter(adapter);
            footerView.setVisibility(View.GONE);
        } else {
            noAcc.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // With no accounts, tapping the panel dismisses the dialog and sends the same
            // add-account text that onActionClicked compares, so it reaches the register-email
            // screen.
            noAcc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    callback.onActionClicked(getText(R.string.login_dialog_action_add_new_account).toString());
                }
            });
        }
    }

    @Override
    protected void setupActions() {
        ArrayList<String> actionEntries = new ArrayList<>();
        // The action list stays empty when there are no accounts, so the add action appears only
        // once, either here or on the no-accounts panel.
        if (accounts != null && !accounts.isEmpty()) {
            actionEntries.add(getString(R.string.login_dialog_action_add_new_account));
        }
        ActionAdapter fAct = new ActionAdapter(FormFillState.getInstance().context,
                actionEntries);
        actionsListView.setAdapter(fAct);
    }

    @Override
    protected boolean hasItems() {
        // hasItems is false for both a null list and an empty list.
        return (accounts != null && accounts.size() > 0) ? true : false;
    }

    @Override
    public void onDestroy() {
        PManagerApplication.onWindowDestroyed();
        com.squareup.a.a.a();
        super.onDestroy();
    }

    public static void show(final FormFillState state,
                               final ArrayList<AccountItem> listAccounts, final ArrayList<Account> accountModels) {
        accounts = listAccounts;
        show(new DialogCallback() {
            @Override
            public void onItemClicked(int position) {
                BaseActivity.setSkipAppReset(true);
                SessionTracker.Companion.resetTimer(state.context);

                // Tracking is skipped when accountModels is null or shorter than the list. For
                // example, with two models and position 2, only the fill runs, since it reads
                // listAccounts at that position.
                if (accountModels != null && accountModels.size() > position) {
                    Account accForTracking = accountModels.get(position);
                    accForTracking.setDateLastUsed(TimeUtils.now());
                    AccountDataStore.update(AccountDataStore.current,
                            null, accForTracking, false, 13);

                    SyncManager.requestSync();
                }

                // accountSelected is set before fill, so it is already true when fill runs.
                state.accountSelected = true;
                state.fill(listAccounts.get(position));
            }

            @Override
            public void onAuthenticationResult(boolean authenticate) {
                if (authenticate) {
                    state.authenticate();
                }
            }

            @Override
            public void onActionClicked(String text) {
                // Actions are matched by their displayed text, so a label must equal the resource
                // text exactly; any other action text is ignored.
                if (text.equals(String.valueOf(state.context.getText(R.string.login_dialog_action_add_new_account)))) {
                    state.showScreen(Utils.ScreenType.SCREEN_REGISTER_EMAIL);

                }
            }
        }, LoginAccountsDialog.class);
    }
}
