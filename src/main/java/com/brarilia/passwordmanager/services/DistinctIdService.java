/*
 * Runs on the IntentService worker thread. It creates a random UUID and encrypts it with the
 * secret carried in the SecureKey extra. It then sends the encrypted id, together with the stored
 * auth token, to the backend. When a response comes back, it decrypts the returned id with the
 * same secret, keeps it in distinctId and identifies the user for tracking. The static start
 * method is the entry point that packs the secret into the intent.
 */
package com.brarilia.passwordmanager.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brarilia.passwordmanager.backend.PMRequestHandler;
import com.brarilia.passwordmanager.backend.models.PMDistinctIdResponse;
import com.brarilia.passwordmanager.tracking.Tracking;

import app.crypto.keystore.CryptoHelper;

import settings.SettingsStore;

/**
 * Generates a distinct id, registers it at the backend and identifies the user for tracking.
 */
public class DistinctIdService extends IntentService {

    /**
     * Constructs an {@link IntentService}
     */
    public DistinctIdService() {
        super("DistinctIdService");
    }

    public String distinctId;

    /**
     * The secret travels as the SecureKey extra. An intent without it makes onHandleIntent return
     * before any work is done.
     */
    public static void start(Context context, String secureKey) {
        Intent intent = new Intent(context, DistinctIdService.class);
        intent.putExtra("SecureKey", secureKey);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        if (!intent.hasExtra("SecureKey")) {
            return;
        }
        String secret = intent.getStringExtra("SecureKey");

        String encryptedNewDistinctId = generateEncryptedDistinctId(secret);

        String decryptedDistinctId = CryptoHelper.decryptKey(secret, encryptedNewDistinctId);

        // requestDistinctId then identifyPostLogin
        String authToken = SettingsStore.getAuthToken();
        // Only the encrypted form of the new id is passed to the backend request.
        PMDistinctIdResponse distinctIdResponse = PMRequestHandler.INSTANCE
                .requestDistinctId(this, authToken, encryptedNewDistinctId);

        // A null response means no distinct id is stored and no tracking identification happens
        // for this run.
        if (distinctIdResponse != null) {
            // The id taken from the backend response, not the locally generated one, is decrypted
            // and used for tracking. This requires the backend value to be encrypted with the same
            // secret.
            this.distinctId = CryptoHelper.decryptKey(secret, distinctIdResponse.getData().getDistinctId());
            Tracking.identifyPostLogin(this, this.distinctId);
        }
    }

    /**
     * A new random id, encrypted with the secret.
     */
    public final String generateEncryptedDistinctId(String secret) {
        String newDistinctId = CryptoHelper.generateUuid();
        String encryptedNewDistinctId = CryptoHelper.generateEncryptedKey(secret, newDistinctId);

        return encryptedNewDistinctId;
    }
}
