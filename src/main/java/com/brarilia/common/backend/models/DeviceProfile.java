/*
 * Builds the compact device profile in its constructor. It holds the device language, a
 * DeviceIdentity with the BRARILIA hardware uid, registered server device id, app id and anonymous
 * flag, and a DeviceInfo with only the GCM registration id. Everything is gathered once at
 * construction, so the object is a snapshot of those values.
 */
package com.brarilia.common.backend.models;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.id.HardwareIdentifiers;
import com.google.gson.annotations.SerializedName;

import config.DeviceIdProvider;

import prefs.AppVersionUtil;

public class DeviceProfile implements GSONModel
{
	public DeviceProfile(Context context)
	{
		language = AppVersionUtil.getLanguage(context);
		
		id = new DeviceIdentity();
		id.setUid(HardwareIdentifiers.getHardwareIdOfType(context, HardwareIdentifiers.ID_TYPE.BRARILIA));
		id.initDeviceId();
		id.setAppId(DeviceIdProvider.getAppId(context));
		id.setAnonymous(DeviceIdProvider.isAnonymous(context));

		info = new DeviceInfo();
		info.loadRegistrationId();
	}

	@SerializedName("id")
	private DeviceIdentity id;

	@SerializedName("info")
	private DeviceInfo info;

	@SerializedName("language")
	private String language;
}
