package com.brarilia.common.id;

import android.content.Context;
import android.text.TextUtils;

import prefs.PrefsUtils;

@Deprecated
public class DeviceIdHelper
{
    public static final String[] knownFakeIds = new String[] { "9774d56d682e549c", "0000000000000000",
            "0000ac0cc999d344ee4b2cb53ca074f04fe03a67", "0004476027466faa6887043463ede1e57e080358",
            "000492de179b4d3105157f20ddc5cefb5cdd8859", "00059561a2ca63a0f2abc462a9c250c29774bf86",
            "0005bb56d630ab693d8261b811b34bd82f0e7dc0", "0008cff2c8d6c9dcd292ae48e6e795c96420f773",
            "0009e1b9104efe48c4f577ec0991f536649f7ede", "000ac9a7d88d470bbc0850b87eedb883a715c49d",
            "000c4f62d6a6e5c7c1844cb22f2ae76c1b0b1c25", "000f07588a31cc9f56568d8b271dd50dcad208f6",
            "4a69d81b30af6b4882af6c27db4c3d20a342c1d5"};

    private static final String PREF_SALT = "pref_salt";

    private static final String PREF_DEVICE_ID = "pref_device_id";

    private static final String PREF_USER_ID = "pref_user_id";

    private static final String PRIVATE_PREF_DEVICE_ID = "device_id";

    // we should clear the cache when clearing the storage
    public static String cachedSalt;

    /**
     * Removes both stored device ids and the user id, and sets cachedSalt to null. PREF_SALT is
     * not removed, so getSalt keeps returning the existing salt afterwards.
     */
    public static void clearStoredIds(Context context)
    {
        PrefsUtils.remove(context, PRIVATE_PREF_DEVICE_ID);
        PrefsUtils.remove(context, PREF_USER_ID);
        PrefsUtils.remove(context, PREF_DEVICE_ID);
        cachedSalt = null;
    }

    /***
     * Returns the database salt, storing it on first use.
     */
    public static String getSalt(Context context)
    {
        // generate the new salt only if it doesn't already exist
        if (!PrefsUtils.contains(context, PREF_SALT))
        {
            synchronized (DeviceIdHelper.class)
            {
                // Salt source priority is device_id, then pref_device_id, then the BRARILIA hardware
                // id. An empty string counts as missing, so an empty device_id falls through to
                // pref_device_id.
                String deviceId = PrefsUtils.getString(context, PRIVATE_PREF_DEVICE_ID);
                String prefDeviceId = PrefsUtils.getString(context, PREF_DEVICE_ID);
                // couple of priorities
                // device_id first
                if (!TextUtils.isEmpty(deviceId))
                {
                    PrefsUtils.putString(context, PREF_SALT, deviceId);
                }
                // otherwise pref_device_id, then the hardware id
                else
                {
                    if (!TextUtils.isEmpty(prefDeviceId))
                    {
                        PrefsUtils.putString(context, PREF_SALT, prefDeviceId);
                    }
                    else
                    {
                        PrefsUtils.putString(context, PREF_SALT, HardwareIdentifiers.getHardwareIdOfType(context, HardwareIdentifiers.ID_TYPE.BRARILIA));
                    }
                }
            }
        }
        // Once PREF_SALT exists it is returned unchanged, so later changes to the device ids do
        // not alter the salt. The hardware id default is evaluated on every call, even when a salt
        // is stored.
        return PrefsUtils.getString(context, PREF_SALT, HardwareIdentifiers.getHardwareIdOfType(context, HardwareIdentifiers.ID_TYPE.BRARILIA));
    }
}
