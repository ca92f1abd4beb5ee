/*
 * Runs GCM registration on the IntentService worker thread. It reads the sender id from the
 * settings store, fetches a token from InstanceID, then keeps that token in GcmRegistry both in
 * memory and persisted.
 */
package com.brarilia.common.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

import app.security2.SettingsStore;

import push.PushRegistrar;

import de.greenrobot.event.EventBus;

import messaging.GcmRegisteredEvent;
import messaging.GcmRegistry;

import com.google.android.gms.iid.InstanceID;

/**
 * Registers for GCM and posts a GcmRegisteredEvent once the registration is complete.
 */
@Deprecated
public class GCMRegisterService extends IntentService
{
    @SuppressWarnings("unused")
    public GCMRegisterService()
    {
        super(GCMRegisterService.class.getSimpleName());
	}

	@Override
	public void onHandleIntent(Intent intent)
	{
        GcmRegistry gcmRegistry = GcmRegistry.getInstance();
		try
		{
            String senderId = SettingsStore.getGcmSenderId();
            // With no sender id configured, the service returns without touching the registry and
            // without posting anything.
            if (TextUtils.isEmpty(senderId))
            {
                return;
            }
            String token = InstanceID.getInstance(this).getToken(senderId, "GCM", null);
            gcmRegistry.setToken(token);
            gcmRegistry.persistToken(getApplicationContext(), token);
            PushRegistrar.register(this, null, null);
            // The event is posted only after the token is persisted and PushRegistrar.register has
            // returned.
            EventBus.getDefault().post(new GcmRegisteredEvent());
		}
        catch (IOException e)
		{
            // On an IOException the in-memory token is cleared to an empty string and the error
            // message is persisted. No event is posted in this case, so listeners waiting for
            // registration receive nothing.
            gcmRegistry.setToken("");
            gcmRegistry.persistError(getApplicationContext(), e.getMessage());
		}
	}
}
