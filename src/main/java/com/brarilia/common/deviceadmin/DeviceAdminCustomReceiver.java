/*
 * Reacts when the system enables or disables this app's device admin. Each callback first runs the
 * base handling. applyAdminState then stores the new flag through DeviceIdProvider, and only after
 * that applies DeviceAdminPolicy for the same state.
 */
package com.brarilia.common.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import config.DeviceIdProvider;

import admin.DeviceAdminPolicy;

public class DeviceAdminCustomReceiver extends DeviceAdminReceiver
{
	public final void applyAdminState(Context context, boolean adminEnabled)
	{
		DeviceIdProvider.setAdminEnabled(context, adminEnabled);
		DeviceAdminPolicy.apply(context, adminEnabled);
	}

	@Override
	public void onDisabled(Context context, Intent intent)
	{
		super.onDisabled(context, intent);
		applyAdminState(context, false);
	}

	@Override
	public void onEnabled(Context context, Intent intent)
	{
		super.onEnabled(context, intent);
		applyAdminState(context, true);
	}
}
