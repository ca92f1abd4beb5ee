/*
 * Derives stable device identifiers and caches them in preferences. getHardwareId turns
 * ANDROID_ID, or else the build serial, into a name-based UUID, and falls back to a random UUID
 * when neither is usable. getHardwareIdOfType hashes that value once per type and stores the hash,
 * so later calls return the same id even when the source was random. For the BRARILIA type, a
 * legacy id under pref_hardware_id takes precedence and schedules UpdateUIDWorker, whose success
 * removes it through clearRpcHardwareId.
 */
package com.brarilia.common.id

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import app.identity.DeviceInfo
import prefs.PrefsUtils
import prefs.Sha1Hasher
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.UUID
import java.util.regex.Pattern

object HardwareIdentifiers {
    enum class ID_TYPE {BRARILIA,TRACKING
    }

    private val TAG = HardwareIdentifiers::class.java.simpleName
    /**
     * Ids that are never accepted as a hardware id.
     */
    private val INVALID_IDS = arrayOf(
        "9774d56d682e549c",
        "0000000000000000",
        "0000ac0cc999d344ee4b2cb53ca074f04fe03a67",
        "0004476027466faa6887043463ede1e57e080358",
        "000492de179b4d3105157f20ddc5cefb5cdd8859",
        "00059561a2ca63a0f2abc462a9c250c29774bf86",
        "0005bb56d630ab693d8261b811b34bd82f0e7dc0",
        "0008cff2c8d6c9dcd292ae48e6e795c96420f773",
        "0009e1b9104efe48c4f577ec0991f536649f7ede",
        "000ac9a7d88d470bbc0850b87eedb883a715c49d",
        "000c4f62d6a6e5c7c1844cb22f2ae76c1b0b1c25",
        "000f07588a31cc9f56568d8b271dd50dcad208f6",
        "4a69d81b30af6b4882af6c27db4c3d20a342c1d5"
    )

    private const val PREF_TRACKING_ID = "trackId"

    @JvmStatic
    fun clearRpcHardwareId(context: Context) {
        // Once this key is gone, getHardwareIdOfType(BRARILIA) stops returning the legacy id and
        // returns the stored brariliaId instead.
        PrefsUtils.remove(context, "pref_hardware_id")
    }

    @JvmStatic
    fun getHardwareId(context: Context): String {
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        var uuid: UUID? = null
        try {
            if (!TextUtils.isEmpty(androidId)) {
                if (isValidHardwareId(androidId)) {
                    // UUID.nameUUIDFromBytes builds a type 3 (MD5) UUID, so the same ANDROID_ID
                    // always yields the same UUID string.
                    uuid = UUID.nameUUIDFromBytes(androidId.toByteArray(Charset.forName("utf8")))
                }
            }
        } catch (unsupported: UnsupportedEncodingException) {
            // ignored. will do random uuid
        }
        if (uuid == null) {
            try {
                // Reached only when ANDROID_ID is empty, is rejected by isValidHardwareId, or
                // could not be encoded. A SecurityException while reading the serial leaves uuid
                // null, which leads to the random fallback.
                val serialNumber = DeviceInfo.getBuildSerial(context)
                if (!TextUtils.isEmpty(serialNumber) && isValidHardwareId(serialNumber)) {
                    uuid = UUID.nameUUIDFromBytes(
                        serialNumber.toByteArray(
                            Charset.forName("utf8")
                        )
                    )
                }
            } catch (se: SecurityException) {
                // ignored. will do random uuid
            } catch (unsupported: UnsupportedEncodingException) {
                // ignored. will do random uuid
            }
        }

        if (uuid == null) {
            // A random UUID differs on every call, which is why getHardwareIdOfType persists the
            // hash derived from it.
            uuid = UUID.randomUUID()
            if (!isValidHardwareId(uuid.toString())) getHardwareId(context)
        }
        Log.d(TAG, "Hardware id is: $uuid")
        return uuid.toString()
    }

    @JvmStatic
    @Synchronized
    fun getHardwareIdOfType(context: Context, type: ID_TYPE): String {
        var hardwareId: String = ""
        when (type) {
            ID_TYPE.BRARILIA -> {
                // a legacy id that is still stored is returned and a server side update is scheduled
                val oldId = PrefsUtils.getString(context, "pref_hardware_id", "")

                hardwareId = PrefsUtils.getString(context, "brariliaId", "")

                if (hardwareId.isEmpty()) {
                    val hashHardwareID = getHardwareId(context)
                    hardwareId = Sha1Hasher.sha1(hashHardwareID)
                    PrefsUtils.putString(context, "brariliaId", hardwareId)
                }
                // brariliaId is computed and saved before this check, so it is already stored when
                // the legacy id is later removed.
                if (oldId.isNotEmpty()) {
                    Log.d(TAG, "old device id detected(${oldId}) try update")
                    UpdateUIDWorker.scheduleUpdateUid(context)
                    return oldId
                }
            }
            ID_TYPE.TRACKING -> {
                hardwareId = PrefsUtils.getString(context, PREF_TRACKING_ID, "")
                if (hardwareId.isEmpty()) {
                    val hashHardwareID = getHardwareId(context)
                    // Unlike the BRARILIA id, this one passes the package name to the hasher along
                    // with the hardware id.
                    hardwareId = Sha1Hasher.sha256(hashHardwareID, context.packageName)
                    PrefsUtils.putString(context, PREF_TRACKING_ID, hardwareId)
                }

                Log.d(TAG, "******** GDPR Tracking hardware id: ${hardwareId}")
            }
            else -> {
            }
        }
        return hardwareId
    }

    fun isValidHardwareId(value: String): Boolean {
        if (Pattern.compile("(^[1-9a-zA-Z]{0})[0]{40}(^[1-9a-zA-Z]{0})").matcher(value).find()) {
            return false
        }
        // Rejects any value that exactly matches an entry in INVALID_IDS; the comparison is
        // case-sensitive string equality.
        for (d in INVALID_IDS) {
            if (value == d) return false
        }

        return true
    }
}
