package com.brarilia.oauth2.model.listener;


/** Reads and stores the trusted-device token used to skip the second factor. */
public interface TrustedTokenListener {
    String onTrustedTokenRetrieved();
    void onTrustedTokenReceived(String token);
}
