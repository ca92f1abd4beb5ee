/*
 * Base receiver that decodes the integer vault_message extra of the general vault broadcast and
 * dispatches it to abstract hooks that a subclass implements. A missing extra, read as -1, and
 * unknown codes are dropped.
 */
package com.lanretro.idsc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public abstract class IdscMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.lanretro.idsafe.message")) {
            int vaultMessage = intent.getIntExtra("vault_message", -1);
            if (-1 != vaultMessage) {
                switch (vaultMessage) {
                // Code 0 is a data change, carrying a force-refresh flag that defaults to false.
                case 0:
                    boolean forceRefresh = intent.getBooleanExtra("IS_FORCE_REFRESH_CACHE", false);
                    onDataChange(vaultMessage, forceRefresh);
                    break;
                // Codes 2, 3 and 5 reach onError with no data; code 1 also carries the idsc_data
                // string list.
                case 2:
                    onError(vaultMessage, null);
                    break;
                case 3:
                    onError(vaultMessage, null);
                    break;
                case 5:
                    onError(vaultMessage, null);
                    break;
                case 1:
                    ArrayList<String> data = intent.getStringArrayListExtra("idsc_data");
                    onError(vaultMessage, data);
                    break;
                case 4:
                    sendSyncSuccessPing();
                    break;
                case 6:
                    final String obfuscated = intent.getStringExtra("idsc_data");
                    saveCopiedTextAsNote(obfuscated);
                    break;
                case 7:
                    sendObfuscationAndValutNull();
                    break;
                default:
                    break;
                }
            }
        }
    }

    public abstract void onDataChange(int vaultMessage, boolean isForceRefreshCache);

    public abstract void onError(int errorMessage, ArrayList<String> modifieds);

    public abstract void sendSyncSuccessPing();

    public abstract void saveCopiedTextAsNote(String obfuscatedText);

    public abstract void sendObfuscationAndValutNull();
}
