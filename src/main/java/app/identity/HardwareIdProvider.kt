/*
 * Gives the app one stable hardware id, read from preferences when present and otherwise generated
 * once and stored. Generation tries the Android ID, then the build serial from DeviceInfo, then a
 * random UUID. The chosen value is turned into a UUID and hashed with SHA-1 by HashUtils, so a
 * generated id is 40 lowercase hex characters. The label of the source used is saved beside it
 * under a second key. getHardwareId holds the object's lock over the whole read-generate-save
 * sequence, so concurrent first calls in one process don't each store a different id.
 */
package app.identity

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import java.io.UnsupportedEncodingException
import java.util.UUID
import java.util.regex.Pattern

object HardwareIdProvider {
    private const val TAG: String = "HardwareId"
    fun getHardwareId(context: Context): String {
        synchronized(this) { return getStoredHardwareId(context) }
    }

    private fun getStoredHardwareId(context: Context): String {
        var hardwareId = PrefsHelper.getString(context, "oauth_pref_hardware_id_2017")
        // A missing or empty stored value triggers generation. After the save, later calls return
        // the stored id without reading any device identifier.
        if (TextUtils.isEmpty(hardwareId)) {
            val result: HardwareIdResult = generateHardwareId(context)
            hardwareId = result.hardwareId
            saveHardwareId(context, hardwareId, result.type)
        }
        // The assertion rests on generateHardwareId always returning the string produced by
        // HashUtils.sha1.
        return hardwareId!!
    }

    private fun generateHardwareId(context: Context): HardwareIdResult {
        var type = ""
        // Attempt to use Android ID
        var uuid: UUID? = null
        val androidID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        try {
            // The Android ID is used only when present and not on the known-fake list.
            // nameUUIDFromBytes gives a name-based UUID, so the same Android ID always yields the
            // same hardware id.
            if (!TextUtils.isEmpty(androidID)) {
                if (isValidId(androidID)) {
                    uuid = UUID.nameUUIDFromBytes(androidID.toByteArray(charset("utf8")))
                    type = "AndroidId"
                }
            }
        } catch (e: UnsupportedEncodingException) {
        }

        // Attempt to use serial number
        val serial: String = DeviceInfo.getBuildSerial(context)
        try {
            // The serial is consulted only when the Android ID gave nothing; getBuildSerial
            // returns "" rather than null when it finds none.
            if (!TextUtils.isEmpty(serial) && uuid == null) {
                uuid = UUID.nameUUIDFromBytes(serial.toByteArray(charset("utf8")))
                type = "BuildSerial"
            }
        } catch (e: UnsupportedEncodingException) {
        }

        // Last resort random number
        if (uuid == null) {
            // On this path the id stays stable only through the stored preference, so clearing app
            // data produces a new one.
            uuid = UUID.randomUUID()
            // Make sure it passes the fake test
            if (!isValidId((uuid.toString()))) {
                // Try again, recursively
                generateHardwareId(context)
            }
            type = "RandomUuid"
        }
        // Hashing the UUID's text form keeps the raw Android ID or serial out of the stored value.
        val uuidString: String = uuid.toString()
        return HardwareIdResult(HashUtils.sha1(uuidString), type)
    }

    private fun saveHardwareId(context: Context, hardwareId: String?, hardwareIdType: String) {
        PrefsHelper.putString(context, "oauth_pref_hardware_id_2017", hardwareId.orEmpty())
        PrefsHelper.putString(context, "oauth_pref_hardware_id_type", hardwareIdType)
    }

    /* Filters out well-known invalid ids. */
    private fun isValidId(id: String): Boolean {
        val sha1ID = "(^[1-9a-zA-Z]{0})[0]{40}(^[1-9a-zA-Z]{0})"
        if ((Pattern.compile(sha1ID)).matcher(id).find()) {
            return false
        }
        // Comparison is exact and case-sensitive, so an id differing from a listed one only in
        // letter case passes.
        for (invalidID in KNOWN_FAKE_IDS) {
            if (id == invalidID) {
                return false
            }
        }
        return true
    }

    /**
     * Filled by the object's init block on first use of the object and compared whole-string
     * against candidate ids.
     */
    private val KNOWN_FAKE_IDS: Array<String>

    /**
     * Pairs the hashed id with a label of its source ("AndroidId", "BuildSerial" or "RandomUuid"),
     * which saveHardwareId stores under the type key.
     */
    class HardwareIdResult(hardwareId: String, type: String) {
        var hardwareId: String
        var type: String

        init {
            this.hardwareId = hardwareId
            this.type = type
        }
    }

    init {
        KNOWN_FAKE_IDS = arrayOf(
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
                "000f07588a31cc9f56568d8b271dd50dcad208f6")
    }
}
