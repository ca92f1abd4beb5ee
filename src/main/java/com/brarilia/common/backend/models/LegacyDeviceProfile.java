/*
 * Builds the fuller, deprecated device profile in its constructor. It loads the device language,
 * the DeviceInfo device and network fields but none of its purchase fields, and a DeviceIdentity
 * with uid, uid type, serial, IMEI, package name, app id and partner id. Unlike DeviceProfile, it
 * sets no server device id and no anonymous flag, so isAnonymous stays 0. The fields are
 * protected, so subclasses can change the profile after this constructor runs.
 */
package com.brarilia.common.backend.models;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.id.HardwareIdentifiers;
import com.google.gson.annotations.SerializedName;

import config.DeviceIdProvider;

import prefs.AppVersionUtil;

@Deprecated
public class LegacyDeviceProfile implements GSONModel
{
	public LegacyDeviceProfile(Context context)
	{
		language = AppVersionUtil.getLanguage(context);

		info = new DeviceInfo();
        info.loadRegistrationId();
        info.loadVersionNo(context);
        info.setAndroidPlatform();
        info.loadPhoneNumber(context);
        info.loadSsid(context);
        info.loadLocale(context);
        info.loadOsVersion();
        info.loadDeviceModel();
        info.loadDeviceManufacturer();

		id = new DeviceIdentity();
		// uid comes from the BRARILIA-type hardware id. uidType is loaded on its own in the next step
		// and is not derived from this value.
		id.setUid(HardwareIdentifiers.getHardwareIdOfType(context, HardwareIdentifiers.ID_TYPE.BRARILIA));
        id.loadUidType(context);
        id.loadSerial(context);
		id.loadImei(context);
        id.loadPackageName(context);
		id.setAppId(DeviceIdProvider.getAppId(context));
		id.setPartnerId(DeviceIdProvider.getPartnerId(context));
	}

	@SerializedName("id")
	protected DeviceIdentity id;

	@SerializedName("info")
	protected DeviceInfo info;

	@SerializedName("language")
	protected String language;
}
