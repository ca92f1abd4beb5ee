package com.brarilia.passwordmanager.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.cognito.exceptions.NetworkException;
import com.brarilia.passwordmanager.AccountDataManager;
import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.amazoncognito.CognitoSyncCallback;
import com.brarilia.passwordmanager.amazoncognito.CognitoSyncManager;
import com.brarilia.passwordmanager.events.SyncDataResultsEvent;
import com.brarilia.passwordmanager.utils.LogoutUtils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncDataIntentService extends IntentService implements CognitoSyncCallback.Listener {
    private static final String logTag = "SyncDataIntentService";
    /**
     * Static, so the budget of 3 retries is shared across intents and instances. It is set back to
     * 3 after a successful sync, a network failure or once logout is started.
     */
    private static AtomicInteger retryCounter = new AtomicInteger(3);
    private CognitoSyncTask cognitoSync;
    private Boolean silent;

    public SyncDataIntentService(String s) {
        super(s);
    }

    public SyncDataIntentService() {
        super(logTag);
    }

    public static void start(Context context, boolean silent) {
        Intent intent = new Intent(context, SyncDataIntentService.class);
        intent.putExtra("silent", silent);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Defaults to false, so an intent without the extra reports errors.
        silent = intent.getBooleanExtra("silent", false);

        cognitoSync = new CognitoSyncTask(silent);
        cognitoSync.execute(this, this);
    }

    @Override
    public void onDestroy() {
        cognitoSync.cancel();
        super.onDestroy();
    }

    @Override
    public final void onSyncRecords(List<Record> records) {
    }

    @Override
    public final void onSyncSuccess() {
        // refresh the account data only when the sync needed retries
        if (retryCounter.get() < 3) {
            final AccountDataManager accountDataManager = AccountDataManager.instance;
            AccountDataManager.refreshAccount(PManagerApplication.getInstance());
        }
        // reset retry count
        retryCounter = new AtomicInteger(3);
    }

    @Override
    public final void onSyncComplete() {
    }

    @Override
    public final void onSyncFailure(DataStorageException dse) {

        // Network errors are not retried. They reset the budget and post a connection-error event
        // unless silent.
        if (dse != null && dse instanceof NetworkException) {
            // reset retry count
            retryCounter = new AtomicInteger(3);
            if (!silent) {
                EventBus.getDefault().post(new SyncDataResultsEvent(false, SyncDataResultsEvent.ErrorType.CONNECTION_ERROR));
            }
        } else {
            // any other failure, so retry
            if (retryCounter.decrementAndGet() >= 0) {
                // Reset the sync client
                CognitoSyncManager.getInstance().reset();
                // Reruns the same task after the client reset. Starting from 3, failures take the
                // counter to 2, 1 and 0, each followed by a rerun. The fourth failure takes it to
                // -1 and starts logout.
                cognitoSync.execute(this, this);
            } else { // Max retries exceeded, log out to be on the safe side
                // reset retry count
                retryCounter = new AtomicInteger(3);

                final LogoutUtils.LogoutHelper companion = LogoutUtils.COMPANION;
                // Logout runs in its own service with DATASTORAGE_EXCEPTION as its type.
                LogoutUtils.LogoutHelper.startLogoutService(this, LogoutUtils.LogoutType.DATASTORAGE_EXCEPTION);
            }
        }
    }
}
