package com.lanretro.idsc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 *   <p>
 *  This receiver is to be extended to receive notification when password of vault is being changed.
 * </p>
 *
 */

public abstract class IdscVaultPasswordChangeReceiver extends BroadcastReceiver {
    public abstract void onVaultPasswordChange(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.lanretro.idsafe.vault.passwordchange.message")){
            onVaultPasswordChange(context);
        }
    }
}
