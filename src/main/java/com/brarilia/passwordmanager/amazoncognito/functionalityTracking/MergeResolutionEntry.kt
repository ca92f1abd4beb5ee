/*
 * Records one sync conflict between a local and a remote record as a Gson-serializable log entry.
 * The constructor fills every field at once: the record key as the id, each side's version label,
 * a summary of each side's content, the app version and a GMT timestamp. The resolution stays
 * empty until markDeleted or markMerged sets it.
 */
package com.brarilia.passwordmanager.amazoncognito.functionalityTracking

import androidx.core.content.pm.PackageInfoCompat
import com.amazonaws.mobileconnectors.cognito.Record
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.amazoncognito.JsonRecordMerger
import com.brarilia.passwordmanager.amazoncognito.SyncRecordUtils
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.utils.DateHelper
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class MergeResolutionEntry(localRecord: Record, remoteRecord: Record, @SerializedName("identity_id") private val identityId: String)
    : GSONModel {
    @SerializedName("id")
    private var id: String = ""

    @SerializedName("status_local")
    private var localStatus: String = ""

    @SerializedName("last_modified_local")
    private var localLastModified: String = ""

    @SerializedName("status_remote")
    private var remoteStatus: String = ""

    @SerializedName("last_modified_remote")
    private var remoteLastModified: String = ""

    @SerializedName("resolution")
    private var resolution: String = ""

    @SerializedName("timestamp")
    private val timestamp: String = DateHelper.currentTimestampGmt()

    @SerializedName("client")
    private val client: String = "android"

    @SerializedName("client_version")
    private var appVersionNo: String

    init {
        id = localRecord.key
        val context = PManagerApplication.instance
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        appVersionNo = PackageInfoCompat.getLongVersionCode(packageInfo).toInt().toString()
        localStatus = getVersionLabel(localRecord)
        remoteStatus = getVersionLabel(remoteRecord)
        localLastModified = summarizeRecord(localRecord)
        remoteLastModified = summarizeRecord(remoteRecord)
    }

    /**
     * The record type comes from the key's prefix. Account values are summarized whole, and note
     * values only through their metadata object. Any other type, or a deleted record with a null
     * value, yields an empty string.
     */
    fun summarizeRecord(record: Record): String {
        val type = SyncRecordUtils.extractKeyPrefix(record.key)
        if (record.value == null) {
            return ""
        }
        val recordJson = JSONObject(record.value)
        val summary = when(type) {
            RecordType.ACCOUNT.type -> JsonRecordMerger.summarizeJson(recordJson, null, "")
            // getJSONObject throws a JSONException if the note JSON has no metadata key.
            RecordType.NOTE.type -> JsonRecordMerger.summarizeJson(recordJson.getJSONObject("metadata"), null, "")
            else -> ""
        }
        return summary
    }

    /**
     * A null value marks a deletion and gives "deleted". Otherwise getVersion, called with 0 as
     * its second argument, gives labels such as "v3".
     */
    fun getVersionLabel(record: Record): String {
        if (record.value == null) {
            return "deleted"
        }
        val version = JsonRecordMerger.getVersion(JSONObject(record.value), 0)
        return "v$version"
    }

    fun markDeleted() {
        this.resolution = "delete"
    }

    fun markMerged() {
        this.resolution = "merge"
    }
}
