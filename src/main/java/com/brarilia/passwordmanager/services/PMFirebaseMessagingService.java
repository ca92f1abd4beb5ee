/*
 * Handles Firebase push messages and token refreshes. A new token is saved and marked
 * unregistered, and its upload is scheduled only once setup is complete. Message data is acted on
 * only when it has a non-empty source and setup is complete. Messages from cognito-sync are
 * ignored. For pwm messages, at most one of sync, logout, deleteAccount, lock or keyChanged is
 * handled, in that priority. After that, license and requestApproval are checked independently, so
 * they can ride along with any of those keys.
 */
package com.brarilia.passwordmanager.services;

import android.text.TextUtils;

import com.brarilia.passwordmanager.AppPreferences;
import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.amazoncognito.SyncRecordUtils;
import com.brarilia.passwordmanager.backend.models.OTPApprovalRequest;
import com.brarilia.passwordmanager.backend.models.OTPRequestKt;
import com.brarilia.passwordmanager.logout.LogoutUtils;
import com.brarilia.passwordmanager.notifications.NotificationHelper;
import com.brarilia.passwordmanager.utils.LockUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.di.AppComponentHolder;

import settings.SettingsStore;

import java.util.Map;

public class PMFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();

        handleMessageData(data);
    }

    @Override
    public void onNewToken(String gcmId) {
        // The new token is stored first. AppPreferences then marks it not yet registered, so
        // registration state stays false until the scheduled upload handles it.
        app.security2.SettingsStore.setGcmId(gcmId);
        AppPreferences.setGcmRegistered(this, false);
        // check if the user has successfully logged in at least
        if (AppPreferences.isSetupComplete(this)) {
            SendFcmIdWorker.Companion.scheduleTokenUpload(this);
        }
        super.onNewToken(gcmId);
    }

    public final void handleMessageData(Map<String, String> messageData) {
        String messageSource = "";
        // A message without a source keeps the empty string, and the check below then skips the
        // whole message.
        if (messageData.containsKey("source")) {
            messageSource = messageData.get("source");
        }

        if (!TextUtils.isEmpty(messageSource) && AppPreferences.isSetupComplete(PManagerApplication.Companion.getInstance())) {
            switch (messageSource) {
                case "cognito-sync":
                    //Ignore these messages
                    break;
                case "pwm":
                    // A sync key stops the chain, so a message carrying both sync and lock does
                    // not lock the app.
                    if (messageData.containsKey("sync")) {
                        // nothing to do for sync messages
                    } else if (messageData.containsKey("logout") &&
                            messageData.get("logout").equals(SettingsStore.getAuthToken())) {
                        LogoutUtils.Companion.logout(this, LogoutUtils.LogoutType.EXTERNAL_COMMAND, null);
                    } else if (messageData.containsKey("deleteAccount")) {

                        String cognitoIdentifierJson = SettingsStore.getSyncStoreData();

                        // The account-deletion logout runs only when sync store data exists and
                        // its user id matches the message value, compared ignoring case.
                        if (!TextUtils.isEmpty(cognitoIdentifierJson)
                                && SyncRecordUtils.INSTANCE.parseSyncStoreData(cognitoIdentifierJson).getUserId()
                                .equalsIgnoreCase(messageData.get("deleteAccount"))) {
                            LogoutUtils.Companion.logout(this, LogoutUtils.LogoutType.ACCOUNT_DELETED, null);
                        }
                    } else if (messageData.containsKey("lock")) {
                        LockUtils.Companion.lock(this);
                    } else if (messageData.containsKey("keyChanged")) {
                        LockUtils.Companion.handleKeyChange(this,
                                messageData.get("keyChanged"));
                    }

                    // This is checked after the chain above whatever branch ran, so a license
                    // refresh also happens alongside sync or logout keys.
                    if (messageData.containsKey("license")) {
                        AppComponentHolder.INSTANCE.getSessionComponent().getLicensingRepo().fetchLicensesFromServer();
                    }
                    if (messageData.containsKey("requestApproval")) {
                        // The OTP channel is created before the notification is posted. A
                        // clear-notification worker is then scheduled for the same approval
                        // request.
                        NotificationHelper.Companion.createOtpChannel(this);
                        OTPApprovalRequest otpApprovalRequest = OTPRequestKt.parseOTPApprovalRequest(messageData.get("requestApproval"));
                        new NotificationHelper(this).createOTPNotification(otpApprovalRequest);
                        OtpClearNotificationWorker.Companion.scheduleClearNotification(this, otpApprovalRequest);
                    }

                    break;
                default:
                    new StringBuilder().append("unknown source of the message, ").append(messageSource);
            }
        }
    }
}
