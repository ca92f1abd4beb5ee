/*
 * Merges a remote and a local copy of one synced record, both JSON strings, into one JSON string.
 * mergeRecord routes by key prefix: accounts go to mergeAccountValues and other records of one
 * type go to mergeNotes. A type mismatch is reported to Crashlytics and the remote value is kept.
 * Both routes first use orderByVersion to make the higher "version" copy the base, then keep, per
 * field or entry, whichever side carries the later date. Missing or unparseable timestamps become
 * a fixed 1970 date, so any valid later date beats them; the object keeps no state between calls.
 */
package com.brarilia.passwordmanager.amazoncognito

import com.amazonaws.mobileconnectors.cognito.Record
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.utils.DateHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

object JsonRecordMerger {
    /**
     * Returns (higher version, lower version); on equal versions the first argument stays first,
     * e.g. versions 5 and 3 stay put while 3 and 5 are swapped. The names remoteJson and localJson
     * only mark position.
     */
    fun orderByVersion(
        jsonString1: String,
        jsonString2: String,
    ): Pair<JSONObject, JSONObject> {
        var remoteJson = JSONObject(jsonString1)
        var localJson = JSONObject(jsonString2)

        val version1 = getVersion(remoteJson)
        val version2 = getVersion(localJson)
        if (version1 < version2) {
            val aux = localJson
            localJson = remoteJson
            remoteJson = aux
        }
        return Pair(remoteJson, localJson)
    }

    /**
     * Returns the later of the two strings, not a parsed date; on a tie the second object's value
     * wins.
     */
    fun latestTimestamp(
        jsonObject1: JSONObject,
        jsonObject2: JSONObject,
        key: String = "modifiedAt",
    ): String {
        val date1Str = getTimestampOrFallback(jsonObject1, key)
        val date2Str = getTimestampOrFallback(jsonObject2, key)

        val date1 = DateHelper.parseDate(date1Str)
        val date2 = DateHelper.parseDate(date2Str)

        return if (date1?.after(date2) == true) date1Str else date2Str
    }

    /**
     * A null object gives null and an absent key gives an empty string from optString; both become
     * the fallback, as does a value parseDate cannot read.
     */
    fun getTimestampOrFallback(
        json: JSONObject?,
        key: String = "modifiedAt",
        fallback: String = "1970-01-04T07:00:00Z",
    ): String {
        val timestamp = json?.optString(key)
        if (timestamp.isNullOrEmpty()) return fallback
        // parseDate gives null for a malformed value
        return if (DateHelper.parseDate(timestamp) != null) timestamp else fallback
    }

    fun getTimestampDate(
        json: JSONObject?,
        key: String = "modifiedAt",
        fallback: String = "1970-01-04T07:00:00Z",
    ) = DateHelper.parseDate(getTimestampOrFallback(json, key, fallback))

    /**
     * optString also reads a numeric "version"; an absent or empty one gives fallback, so
     * unversioned copies rank as 0, while a non-numeric string makes toInt throw
     * NumberFormatException.
     */
    fun getVersion(
        jsonObject: JSONObject,
        fallback: Int = 0,
    ) = jsonObject.optString("version").takeIf { it.isNotEmpty() }?.toInt() ?: fallback

    fun mergeAccountValues(
        jsonString1: String,
        jsonString2: String,
    ): String {
        // Ordering puts the higher version first, so a zero on mostRecent means the other copy is
        // no higher.
        val result =
            orderByVersion(jsonString1, jsonString2).let { (mostRecent, oldest) ->
                when {
                    // the mostRecent has no version: keep whichever json was modified last
                    getVersion(mostRecent) == 0 -> pickNewerJson(mostRecent, oldest)

                    // only the oldest has no version: take its fields if it was modified later and update the timestamps
                    getVersion(oldest) == 0 -> mergeFields(mostRecent, oldest)

                    // both are versioned: merge field by field using the timestamps
                    else -> mergeAccountJson(mostRecent, oldest)
                }
            }
        return result
    }

    // Takes every field tracked in the base timestamps from the json whose timestamp for it is newer.
    fun mergeTimestamps(
        baseJson: JSONObject,
        secondaryJson: JSONObject,
    ): JSONObject {
        val result = JSONObject(baseJson.toString())
        val baseTimestamps = result.getJSONObject("timestamps")
        val secondaryTimestamps = secondaryJson.getJSONObject("timestamps")

        val mergedTimestamps = JSONObject()
        // Only fields named in the base timestamps are compared; a field timed only in
        // secondaryJson is not taken.
        baseTimestamps.keys().forEach { key ->
            val field1Str = getTimestampOrFallback(baseTimestamps, key)
            val field2Str = getTimestampOrFallback(secondaryTimestamps, key)

            val date1 = DateHelper.parseDate(field1Str)
            val date2 = DateHelper.parseDate(field2Str)

            // On equal dates the base value and time stay.
            if (date2?.after(date1) == true) {
                result.put(key, secondaryJson.get(key))
                mergedTimestamps.put(key, field2Str)
            } else {
                mergedTimestamps.put(key, field1Str)
            }
        }

        result.put("timestamps", mergedTimestamps)
        // The top-level modifiedAt and userModifiedAt become the later of the two copies' values.
        result.put("modifiedAt", latestTimestamp(result, secondaryJson))
        result.put("userModifiedAt", latestTimestamp(result, secondaryJson, "userModifiedAt"))
        return result
    }

    // Merges the "data" entries of both jsons, keeping for each key the entry modified last.
    fun mergeDataObjects(
        baseJson: JSONObject,
        secondaryJson: JSONObject,
    ): JSONObject {
        val mergedJson = JSONObject(baseJson.toString())
        val dataObject1 = baseJson.getJSONObject("data")
        val dataObject2 = secondaryJson.getJSONObject("data")

        val mergedData = JSONObject()

        // The first pass settles every key of the base, picking the newer entry where both exist;
        // in the second pass the has() check skips keys already set, so it only adds entries found
        // solely in secondaryJson.
        mergeDataInto(dataObject1, dataObject2, mergedData)
        mergeDataInto(dataObject2, dataObject1, mergedData)

        mergedJson.put("data", mergedData)
        return mergedJson
    }

    fun mergeDataInto(
        dataObject1: JSONObject,
        dataObject2: JSONObject,
        mergedJsonTarget: JSONObject,
    ) {
        for (key in dataObject1.keys()) {
            if (!mergedJsonTarget.has(key)) {
                val value1 = dataObject1.getJSONObject(key)
                val value2 = dataObject2.optJSONObject(key)

                if (value2 == null) { // exclusive in value1
                    mergedJsonTarget.put(key, value1)
                } else { // present in both
                    val value2Modified = getTimestampDate(value2)
                    val value1Modified = getTimestampDate(value1)

                    // An entry without a readable modifiedAt gets the fallback date, and a tie
                    // keeps value1, so the base entry wins when both say 10:00.
                    if (value2Modified?.after(value1Modified) ?: false) {
                        mergedJsonTarget.put(key, value2)
                    } else {
                        mergedJsonTarget.put(key, value1)
                    }
                }
            }
        }
    }

    /**
     * Same two-pass scheme as mergeDataObjects, but each metadata value is itself the date string
     * that decides which side wins.
     */
    fun mergeMetadata(
        baseJson: JSONObject,
        secondaryJson: JSONObject,
    ): JSONObject {
        val mergedJson = JSONObject(baseJson.toString())
        val mergedMetadata = JSONObject()

        val metadata1 = baseJson.getJSONObject("metadata")
        val metadata2 = secondaryJson.getJSONObject("metadata")

        mergeMetadataInto(metadata1, metadata2, mergedMetadata)
        mergeMetadataInto(metadata2, metadata1, mergedMetadata)

        mergedJson.put("metadata", mergedMetadata)

        return mergedJson
    }

    fun mergeMetadataInto(
        metadataObject1: JSONObject,
        metadataObject2: JSONObject,
        mergedJsonTarget: JSONObject,
    ) {
        for (key in metadataObject1.keys()) {
            if (!mergedJsonTarget.has(key)) {
                val value1 = metadataObject1.getString(key)
                // With a null default, optString returns null when the key is absent, marking the
                // key as found only in metadataObject1.
                val value2 = metadataObject2.optString(key, null)

                if (value2 == null) { // exclusive in value1
                    mergedJsonTarget.put(key, value1)
                } else { // present in both
                    val value2Modified = DateHelper.parseDate(value2)
                    val value1Modified = DateHelper.parseDate(value1)

                    // An unreadable value1 always loses, even to an unreadable value2; otherwise
                    // value2 wins only when strictly later.
                    if (value1Modified == null) {
                        mergedJsonTarget.put(key, value2)
                    } else if (value2Modified != null && value1Modified.before(value2Modified)) {
                        mergedJsonTarget.put(key, value2)
                    } else {
                        mergedJsonTarget.put(key, value1)
                    }
                }
            }
        }
    }

    /**
     * Timestamps are merged first; the data merge then runs against the unmerged secondaryJson,
     * whose data entries compete by their own modifiedAt.
     */
    fun mergeAccountJson(
        baseJson: JSONObject,
        secondaryJson: JSONObject,
    ): String = mergeDataObjects(mergeTimestamps(baseJson, secondaryJson), secondaryJson).toString()

    /**
     * The modification times in json, one "path=time" per line: every value whose key ends in "At"
     * and every entry of a "timestamps" object, nested objects included. Other values are left
     * out, so a summary carries no vault data.
     */
    fun summarizeJson(json: JSONObject, parentKey: String?, prefix: String): String {
        val lines = mutableListOf<String>()
        for (key in json.keys()) {
            val path = prefix + key
            val value = json.get(key)
            if (value is JSONObject) {
                // The nested call receives the key as parentKey and the dotted path as prefix, so
                // {"timestamps":{"password":"t"}} yields the line timestamps.password=t; nested
                // objects with nothing to report add no blank line.
                summarizeJson(value, key, "$path.").takeIf { it.isNotEmpty() }?.let { lines += it }
            } else if (parentKey == "timestamps" || key.endsWith("At")) {
                lines += "$path=$value"
            }
        }
        return lines.joinToString("\n")
    }

    fun pickNewerJson(
        baseJson: JSONObject,
        secondaryJson: JSONObject,
    ): String {
        val date1 = getTimestampDate(baseJson)
        val date2 = getTimestampDate(secondaryJson)
        // Compares top-level modifiedAt; the secondary copy is returned only when strictly later,
        // so ties keep the base.
        return if (date1?.before(date2) == true) secondaryJson.toString() else baseJson.toString()
    }

    fun mergeFields(
        baseJson: JSONObject,
        secondaryJson: JSONObject,
    ): String {
        // Works on a copy; oldestTimestamps below is the copy's own timestamps object, so puts
        // into it change base directly.
        val base = JSONObject(baseJson.toString())

        val modifiedAt1 = getTimestampDate(base)
        val modifiedAt2 = getTimestampDate(secondaryJson)
        // getString throws JSONException when secondaryJson has no modifiedAt, even if the copy's
        // fields are never taken.
        val modifiedAt2String = secondaryJson.getString("modifiedAt")

        val oldestTimestamps = base.getJSONObject("timestamps")

        if (modifiedAt2?.after(modifiedAt1) == true) {
            val fields = arrayOf("domain", "label", "username", "email", "password", "is_favorite")
            for (key in fields) {
                val secondValue = secondaryJson.get(key)

                // Values are compared as strings; only a changed field gets the secondary
                // modifiedAt as its time.
                if (base.getString(key) != secondValue.toString()) {
                    oldestTimestamps.put(key, modifiedAt2String)
                }

                base.put(key, secondValue)
            }
        }

        base.put("modifiedAt", latestTimestamp(base, secondaryJson))
        base.put("userModifiedAt", latestTimestamp(base, secondaryJson, "userModifiedAt"))
        base.put("timestamps", oldestTimestamps)
        return base.toString()
    }

    fun mergeRecord(
        remoteRecord: Record,
        localRecord: Record,
    ): String {
        val remoteKey = remoteRecord.key
        val localKey = localRecord.key

        // extractKeyPrefix turns "account:1234" into "account" and gives "" for a key without a
        // colon, which sends the pair to the mismatch branch.
        val remoteType = SyncRecordUtils.extractKeyPrefix(remoteKey)
        val localType = SyncRecordUtils.extractKeyPrefix(localKey)

        var result: String
        if (remoteType.equals(RecordType.ACCOUNT.type, ignoreCase = true) &&
            localType.equals(RecordType.ACCOUNT.type, ignoreCase = true)
        ) {
            result = mergeAccountValues(remoteRecord.value, localRecord.value)
        } else if (remoteType.isNotEmpty() && remoteType == localType) {
            result = mergeNotes(remoteRecord.value, localRecord.value)
        } else {
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Records to merge are not of the same type"))
            result = remoteRecord.value
        }

        return result
    }

    fun mergeNotes(
        jsonString1: String,
        jsonString2: String,
    ): String {
        // Data entries are merged by their modifiedAt, then metadata is merged against the
        // unmerged secondaryJson; no timestamps object is read.
        val (baseJson, secondaryJson) = orderByVersion(jsonString1, jsonString2)
        val result =
            mergeMetadata(
                mergeDataObjects(baseJson, secondaryJson),
                secondaryJson,
            ).toString()
        return result
    }
}
