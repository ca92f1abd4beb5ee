/*
 * Shared base for overlay dialogs that let the user pick a stored account or OTP entry to fill
 * into another app. showFillDialog stores a static callback and target package, then starts the
 * dialog service. onCreateView inflates the layout, fills the list through the subclass's loadData
 * and arms a 15-second timeout. Tapping a row or the close button, pressing a cancel key, or
 * reaching the timeout all end in the callback, which fills through the AutofillMonitor or
 * dismisses it. The unlock button and placeholder rows open activities that report back through
 * resultReceiver, which looks up the chosen item and calls the same callback.
 */
package com.brarilia.passwordmanager.accessibilityservice.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.account.VaultAccount;
import app.ui.event.AccountAdapter;
import app.ui.event.LayoutBinder;
import app.authenticator.model.Authenticator2;
import autofill.AutofillMonitor;
import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.accessibilityservice.standout.StandOutWindow;
import com.brarilia.passwordmanager.accessibilityservice.standout.StandOutWindowService;
import com.brarilia.passwordmanager.activities.LockAppCompatActivity;
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity;
import com.brarilia.passwordmanager.authenticator.activities.AutofillOtpActivity;
import com.brarilia.passwordmanager.autofill.AutofillAccountsActivity;
import com.brarilia.passwordmanager.utils.AppUtils;
import com.brarilia.passwordmanager.utils.DateHelper;
import com.brarilia.passwordmanager.utils.LockUtils;
import com.brarilia.passwordmanager.utils.PackageFilters;
import com.brarilia.passwordmanager.R;
import app.crypto.keystore.KeyStoreManager;
import app.di.AppComponentHolder;
import app.rateme.RateMeManager;
import ui.rows.AccountItem;
import ui.rows.AuthenticatorOtpItem;
import ui.rows.PlaceholderItem;
import totp.TotpEntry;
import window.TimeoutCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFillDialog extends BaseDialog {

    public ViewGroup listContainer;
    public RecyclerView recyclerView;
    public AccountAdapter adapter;
    public int dialogId;
    public View rootView;
    /**
     * Package of the app being filled, captured in showFillDialog; it is static so that the
     * service instance started afterwards can read it.
     */
    public static String targetPackage;

    /**
     * Shared key list handed to fillAfterDelay and to the accounts, OTP and lock screen
     * activities.
     */
    public static ArrayList<String> selectedKeys = new ArrayList<>();

    /**
     * Replaced on each showFillDialog call and read by the key, row, timeout and result handlers;
     * a later call redirects any open dialog to the new monitor.
     */
    public static FillCallback2 callback;

    /**
     * Candidates for the current target: its size is the count passed to fillAfterDelay, and a
     * single entry is preselected for the lock screen.
     */
    public static List<VaultAccount> matchedAccounts;
    public static List<TotpEntry<Authenticator2>> matchedOtpEntries;

    public static void resetAppState() {
        unlockAndClearState();
    }

    /**
     * Runs before any fill: disarms the app lock, resets the lock timer and increments the rate-me
     * action counter.
     */
    public static void unlockAndClearState() {
        LockAppCompatActivity.disarmLock();
        LockUtils.Companion.resetLockTimer();
        RateMeManager.INSTANCE.incrementDelightfulActions();
    }

    /**
     * The callback stamps the account's last-used time and saves it before filling, passing the
     * matched count (0 for a null list) to fillAfterDelay. A null account returns without
     * dismissing the monitor. The dialog is then started showing window 0.
     */
    public static void showFillDialog(AutofillMonitor inlineMonitor, Class<? extends StandOutWindowService> dialogClass) {
        callback = new FillCallback2() {
            @Override
            public void onAccountSelected(VaultAccount account) {
                if (account == null) {
                    return;
                }

                resetAppState();
                account.setLastUsedTime(DateHelper.currentTimestampGmt());
                AppComponentHolder.INSTANCE.getSessionComponent().getAccountsDataRepo().save(account, false);
                inlineMonitor.fillAfterDelay(account, selectedKeys, BaseFillDialog.matchedAccounts != null ? BaseFillDialog.matchedAccounts.size() : 0);
            }

            @Override
            public void onOtpSelected(TotpEntry<Authenticator2> entity) {
                resetAppState();
                inlineMonitor.runAfterDelay(entity);
            }

            @Override
            public void onCancel() {
                inlineMonitor.dismiss(false);
            }
        };
        targetPackage = inlineMonitor.getCurrentPackage();
        Context context = PManagerApplication.Companion.getInstance();
        Intent showIntent = StandOutWindowService.getShowIntent(context, dialogClass, 0);
        context.startService(showIntent);
    }

    /**
     * cancel this dialog when specific keys are pressed
     */
    @Override
    public boolean onKeyEvent(int id, StandOutWindow window, KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Back, home, soft left, soft right and settings keys cancel through the callback and
        // close window 0.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_SOFT_LEFT || keyCode == KeyEvent.KEYCODE_SOFT_RIGHT
                || keyCode == KeyEvent.KEYCODE_SETTINGS) {
            if (callback != null) {
                callback.onCancel();
            }
            close(0);
        }
        return false;
    }

    /**
     * Closes the windows first, then tells the callback to cancel, which dismisses the monitor.
     */
    public final void cancelAndHide() {
        close(0);
        closeAll();
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * True only for a non-empty target package that PackageFilters knows as a browser.
     */
    public boolean isTargetValid() {
        if (!TextUtils.isEmpty(BaseFillDialog.targetPackage)) {
            return PackageFilters.INSTANCE.isKnownBrowser(BaseFillDialog.targetPackage);
        }
        return false;
    }

    @Override
    public void onCreateView(int id, FrameLayout frame) {
        this.dialogId = id;
        // render the layout into the frame
        final ContextThemeWrapper ctx = new ContextThemeWrapper(this.getBaseContext(), R.style.AppTheme);
        rootView = LayoutInflater.from(ctx).inflate(2131558428, frame, true);

        recyclerView = rootView.findViewById(R.id.items_list);
        listContainer = rootView.findViewById(R.id.unlock_group);

        ImageView cancelButton = rootView.findViewById(R.id.btn_close);
        cancelButton.setImageDrawable(VectorDrawableCompat.create(getResources(), 2131230985, null));
        Button unlockButton = rootView.findViewById(R.id.btn_unlock);

        cancelButton.setOnClickListener(this::onCancelClicked);
        unlockButton.setOnClickListener(this::onUnlockClicked);

        adapter = new AccountAdapter(recyclerView.getContext());
        recyclerView.setAdapter(adapter);
        // Runs the subclass's loadData, then installs the row click listener.
        refreshList();

        //we have to show the dialog and wait that the user responds
        StandOutWindowService.waitForUser = true;
        // After 15000 ms (15 s) without a choice, onTimeout cancels and hides the dialog.
        StandOutWindowService.scheduleTimeout(timeoutCallback, 15000);
    }

    public final void onCancelClicked(View v) {
        cancelAndHide();
    }

    public final void onUnlockClicked(View v) {
        // The dialog closes before the lock screen opens; the user's choice comes back through
        // resultReceiver.
        closeDialog();
        if (isOtpMode()) {
            openLockScreenForOtp();
        } else {
            openLockScreenForAccount();
        }
    }

    /**
     * Subclasses supply the list contents here; it is called from refreshList before the click
     * listener is set.
     */
    public abstract void loadData();

    /**
     * Kept in a field so that one callback instance is passed to scheduleTimeout.
     */
    public TimeoutCallback timeoutCallback = this::onTimeout;

    public final void onTimeout() {
        try {
            cancelAndHide();
        } catch (IllegalArgumentException ignore) {
            //nothing to do.. most likely an old instance of timeout callback
        }
    }

    /**
     * Closes the dialog first, then acts on the row type. An account row fills that account and an
     * OTP row fills that entry. A placeholder row opens the accounts activity when enabled and the
     * OTP activity otherwise, passing the key from KeyStoreManager.
     */
    public final void onItemSelected(LayoutBinder binder) {
        closeDialog();
        final FillCallback2 cl = callback;
        if (cl == null) {
            return;
        }

        //handle AccountItem
        if (binder instanceof AccountItem) {
            cl.onAccountSelected(((AccountItem) binder).getAccount());
            //handle AuthenticatorOtpItem
        } else if (binder instanceof AuthenticatorOtpItem) {
            cl.onOtpSelected(((AuthenticatorOtpItem) binder).getAuthenticator());
            // handle add items
        } else if (binder instanceof PlaceholderItem) {
            String secret = KeyStoreManager.getKey(null);
            if (((PlaceholderItem) binder).getEnabled()) {
                openAccountsActivity(secret);
            } else {
                openOtpActivity(secret);
            }
        }
    }

    /**
     * Subclasses return true to make the unlock button start the OTP lock-screen flow instead of
     * the account flow.
     */
    public boolean isOtpMode() {
        return false;
    }

    public final void openAccountsActivity(final String key) {
        AutofillAccountsActivity.IntentFactory.startWithResultReceiver(this, selectedKeys, targetPackage, resultReceiver, key);
    }

    public final void openOtpActivity(final String key) {
        AutofillOtpActivity.Companion.startAccessibilityFill(this, selectedKeys, targetPackage, resultReceiver, key);
    }

    public final void refreshList() {
        loadData();
        adapter.setOnItemClickListener(this::onItemSelected);
    }

    /**
     * Receives the outcome of a dialog: an account or OTP entry to fill, or a cancel.
     */
    public interface FillCallback2 {
        void onAccountSelected(VaultAccount account);

        void onOtpSelected(TotpEntry<Authenticator2> entry);

        void onCancel();
    }

    /**
     * Result receiver for account or OTP selection via unlock in LockScreenActivity
     */
    public ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // An id missing from the bundle falls back to the empty string; results other than
            // RESULT_OK do nothing.
            String id = "";
            if (resultCode == Activity.RESULT_OK && resultData.containsKey("extra_account_id")) {
                if (resultData.getString("extra_account_id") != null){
                    id = resultData.getString("extra_account_id");
                }
                // A failed lookup still reaches the callback, whose onAccountSelected returns
                // early on null.
                final VaultAccount vaultAccount = AppComponentHolder.INSTANCE.getSessionComponent().getAccountsDataRepo().getAccountById(id);
                if (callback != null) {
                    callback.onAccountSelected(vaultAccount);
                }
            } else if (resultCode == Activity.RESULT_OK && resultData.containsKey("extra_otp_authenticator_id")) {
                if (resultData.getString("extra_otp_authenticator_id") != null){
                    id = resultData.getString("extra_otp_authenticator_id");
                }
                final Authenticator2 authenticator = AppComponentHolder.INSTANCE.getSessionComponent().getAuthenticatorsDataRepo().getById(id);
                // Only a found authenticator is forwarded, wrapped in a new TotpEntry.
                if (authenticator != null) {
                    callback.onOtpSelected(new TotpEntry<>(authenticator, null));
                }
            }

        }
    };

    public final void openLockScreenForAccount() {
        // The id is passed only with exactly one matched account; with none, several or a null
        // list, null is passed.
        boolean isSingleAccount = matchedAccounts != null && matchedAccounts.size() == 1;
        LockScreenActivity.startAccessibilityFlow(this, true,
                isSingleAccount ? matchedAccounts.get(0).getAccountId() : null, null,
                selectedKeys, targetPackage, resultReceiver);
    }

    public final void openLockScreenForOtp() {
        // As for accounts, an authenticator id is passed only when exactly one OTP entry matched.
        boolean isSingleOtp = matchedOtpEntries != null && matchedOtpEntries.size() == 1;
        LockScreenActivity.startAccessibilityFlow(this, false,
                null, isSingleOtp ? matchedOtpEntries.get(0).getAuthenticatorId() : null,
                selectedKeys, targetPackage, resultReceiver);
    }

    @Override
    public StandOutLayoutParams createLayoutParams(int id, StandOutWindow window) {
        final Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        d.getSize(size);

        int w = size.x;
        int h = size.y;
        int width = 0;

        // Use cached view so we don't have to inflate. This is going to be the
        // same View that is added later in onCreateView.
        View view = rootView != null ? rootView
                : ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(2131558428, null);

        // The width is the smaller screen side capped at 426 dp. For example, on a 1080x2340 px
        // screen with xdpi 480, 426 dp is 1278 px, so the width is 1080 and text shrinks to 14 sp.
        width = Math.min(w, h);
        width = Math.min(width, dpToPx(426));

        //if really small screen, then decrease font
        if (width < dpToPx(426)) {
            List<View> childViews = AppUtils.getAllChildViews(view);
            for (View cv : childViews) {
                if (cv instanceof TextView) {
                    final TextView tView = (TextView) cv;
                    tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            }
        }

        // The window height is taken from the view's measured height.
        view.measure(width, width);
        return new StandOutLayoutParams(id, width, view.getMeasuredHeight(), Integer.MIN_VALUE, 80);
    }

    @Override
    public void onDestroy() {
        // Clears the static match list so that a later dialog does not reuse this target's
        // matches.
        matchedAccounts = null;
        super.onDestroy();
    }
}
