package com.brarilia.passwordmanager.services;

import com.brarilia.passwordmanager.AppPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PMFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String logTag = "PMFirebaseInstanceIDService";

    // called when the instance ID token is refreshed
    @Override
    public final void onTokenRefresh() {
        app.security2.SettingsStore.setGcmId(FirebaseInstanceId.getInstance().getToken());

        // The new token is stored first and then marked unregistered, so it has to be sent again.
        // The send starts only once setup is complete.
        AppPreferences.setGcmRegistered(this, false);

        if (AppPreferences.isSetupComplete(this)) {
            SendFcmIdWorker.Companion.scheduleTokenUpload(this);
        }
    }
}
