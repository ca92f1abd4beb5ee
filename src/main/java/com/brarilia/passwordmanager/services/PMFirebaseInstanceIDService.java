package com.brarilia.passwordmanager.services;

import com.brarilia.common.push.PushTokenStore;
import com.brarilia.passwordmanager.AppReset;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PMFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String logTag = "PMFirebaseInstanceIDService";

    // called when the instance ID token is refreshed
    @Override
    public final void onTokenRefresh() {
        PushTokenStore.saveToken(FirebaseInstanceId.getInstance().getToken());

        // The new token is stored first and then marked unregistered, so it has to be sent again.
        // The send starts only while logged in.
        AppReset.setFcmTokenRegistered(this, false);

        if (AppReset.isLoggedIn(this)) {
            SendFcmIdTaskService.start(this);
        }
    }
}
