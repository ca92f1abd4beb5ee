package com.lanretro.idsc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This receiver is to be extended to receive notification when vault is reset.
 */

public abstract class IdscVaultResetReceiver extends BroadcastReceiver {
    public abstract void onVaultReset();

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.lanretro.idsafe.vault.reset.message")){
            onVaultReset();
        }
    }
}
