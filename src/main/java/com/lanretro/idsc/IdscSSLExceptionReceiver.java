/*
 * Abstract receiver that maps two broadcast actions onto onSSLException, with a flag telling
 * subclasses which action arrived.
 */
package com.lanretro.idsc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class IdscSSLExceptionReceiver extends BroadcastReceiver {

    public abstract void onSSLException(boolean isRetry);

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.lanretro.idsafe.sslexception.message")){
            onSSLException(false);
        }
        // The certificate action passes true; the two checks are separate ifs.
        if(intent.getAction().equals("com.lanretro.idsafe.sslcertificate.message")){
            onSSLException(true);
        }
    }
}
