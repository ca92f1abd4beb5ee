/*
 * Merges conflicting records during a Cognito Sync and reacts to the sync's outcome for one
 * dataset. onConflict turns each local/remote pair into a single resolved record and marks it as
 * merged or deleted in a MergeEvent. It sends that event to MergeTracker, then hands every
 * resolved record to dataSet.resolve. The success and failure callbacks post SyncDataResultsEvent
 * unless isSilent is set. Failures take one of three paths: throttling is retried with backoff, a
 * network error is only reported, and any other error wipes local data and syncs again, with
 * logout as the last step. All of these share the companion retryCount.
 */
package com.brarilia.passwordmanager.amazoncognito

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.vault.core.appComponent
import app.vault.core.cognito.recordTypeFromKey
import com.brarilia.passwordmanager.amazoncognito.functionalityTracking.MergeEvent
import com.brarilia.passwordmanager.amazoncognito.functionalityTracking.MergeTracker
import app.vault.core.cognito.tracking.RecordMerge
import app.vault.core.time.Clock
import com.amazonaws.AmazonServiceException
import com.amazonaws.mobileconnectors.cognito.Dataset
import com.amazonaws.mobileconnectors.cognito.Record
import com.amazonaws.mobileconnectors.cognito.SyncConflict
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException
import com.amazonaws.mobileconnectors.cognito.exceptions.NetworkException
import com.amazonaws.mobileconnectors.cognito.internal.util.DatasetUtils
import com.amazonaws.services.cognitosync.model.TooManyRequestsException
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.events.SyncDataResultsEvent
import com.brarilia.passwordmanager.logout.LogoutUtils
import com.brarilia.passwordmanager.models.RecordType
import com.brarilia.passwordmanager.services.UserStatsWorker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import de.greenrobot.event.EventBus
import org.json.JSONObject
import util.json.merge.records.helpers.getJsonDate
import util.json.merge.records.helpers.getTimestamp
import util.json.merge.records.helpers.getVersion
import util.json.merge.records.helpers.latestTimestamp
import util.json.merge.records.helpers.mergeDataObjects
import util.json.merge.records.helpers.mergeMetadataValues
import util.json.merge.records.helpers.parseJsonPair
import java.util.concurrent.atomic.AtomicInteger

/**
 * isSilent suppresses every EventBus post. Conflicts are resolved on the dataSet property, not on
 * the dataset argument the callback receives.
 */
class CognitoSyncCallback(val isSilent: Boolean, val dataSet: Dataset) : Dataset.SyncCallback {

    override fun onConflict(dataset: Dataset, conflicts: List<SyncConflict>): Boolean {
        val mergeEvent = MergeEvent()

        // Each conflict maps to exactly one resolved record, in the same order.
        val resolved = conflicts.map { conflict ->
            val remoteRecord = conflict.remoteRecord
            val localRecord = conflict.localRecord
            // The identity id is looked up again for every conflict and becomes an empty string
            // when there is no credentials provider.
            val identityId = appComponent.cognitoSyncManager().credentialsProvider
                ?.let { DatasetUtils.getIdentityId(it) } ?: ""
            // Only the branch that merges two present values fills this in.
            var resultResolve = ""
            val mergeRecords = RecordMerge(localRecord, remoteRecord, identityId)

            val resolvedRecord = when {
                // A null value means a deleted record, and the deletion wins. When both sides are
                // null, this remote branch is checked first and takes the case.
                remoteRecord.value == null -> {
                    val record = conflict.resolveWithRemoteRecord()
                    mergeRecords.markDeleted()
                    record
                }
                localRecord.value == null -> {
                    val record = conflict.resolveWithLocalRecord()
                    mergeRecords.markDeleted()
                    record
                }
                else -> {
                    val remoteRecordType = recordTypeFromKey(remoteRecord.key) ?: ""
                    val localRecordType = recordTypeFromKey(localRecord.key) ?: ""

                    // The account merge runs only when both keys map to the ACCOUNT type, compared
                    // case-insensitively.
                    if (remoteRecordType.equals(RecordType.ACCOUNT.type, true) && localRecordType.equals(RecordType.ACCOUNT.type, true)) {
                        val (remoteJson, localJson) = parseJsonPair(remoteRecord.value, localRecord.value)
                        // Remote version 0 picks a whole record by date. Local wins only when the
                        // remote date is present and earlier; for example, remote 10:00 and local
                        // 11:00 gives local. A missing remote date keeps remote.
                        if (getVersion(remoteJson) == 0) {
                            val openedAt = getJsonDate(remoteJson)
                            val localOpenedAt = getJsonDate(localJson)

                            resultResolve =
                                    if (openedAt != null && openedAt.before(localOpenedAt)) localJson.toString() else remoteJson.toString()
                        } else {
                            if (getVersion(localJson) == 0) {
                                // Parsing the remote text again gives a copy, so remoteJson stays
                                // unchanged.
                                val mergedJson = JSONObject(remoteJson.toString())
                                val osBadgeReset = getJsonDate(mergedJson)
                                val localBadgeReset = getJsonDate(localJson)
                                // The local modifiedAt becomes the new timestamp of every field
                                // whose value changes.
                                val ownersTableChecksum = localJson.getString("modifiedAt")
                                val mergedTimestampJSON = mergedJson.getJSONObject("timestamps")

                                // Only a strictly later local date copies the six fields. A
                                // field's timestamp is updated only when its string form differs
                                // from the remote value.
                                if (localBadgeReset != null && localBadgeReset.after(osBadgeReset)) {
                                    val keys = arrayOf("domain", "label", "username", "email", "password", "is_favorite")

                                    for (key in keys) {
                                        val newValue = localJson.get(key)
                                        if (mergedJson.getString(key) != newValue.toString()) {
                                            mergedTimestampJSON.put(key, ownersTableChecksum)
                                        }
                                        mergedJson.put(key, newValue)
                                    }
                                }

                                // Both top-level times take the later of the remote-based and
                                // local values.
                                mergedJson.put("modifiedAt", latestTimestamp(mergedJson, localJson, "modifiedAt"))
                                mergedJson.put("userModifiedAt", latestTimestamp(mergedJson, localJson, "userModifiedAt"))
                                mergedJson.put("timestamps", mergedTimestampJSON)
                                resultResolve = mergedJson.toString()
                            } else {
                                // When both sides are versioned, the merge is decided field by
                                // field using the per-field timestamps.
                                val mergedJson = JSONObject(remoteJson.toString())
                                val mergedTimestampJson = mergedJson.getJSONObject("timestamps")
                                val localTimestampJson = localJson.getJSONObject("timestamps")
                                val resultTimestampJson = JSONObject()

                                // Take every field whose local timestamp is newer than the remote one
                                for (key in mergedTimestampJson?.keys() ?: emptyList<String>().iterator()) {
                                    // Only keys present in the remote timestamps are visited. For
                                    // each one, local wins only when its timestamp parses and is
                                    // strictly later: local 10:05:00 against remote 10:00:00 takes
                                    // the local value and time, while equal times keep remote.
                                    val oldValue = getTimestamp(mergedTimestampJson, key)
                                    val newValue = getTimestamp(localTimestampJson, key)

                                    val oldValueDate = Clock.parseDate(oldValue, "yyyy-MM-dd'T'HH:mm:ss")
                                    val newValueDate = Clock.parseDate(newValue, "yyyy-MM-dd'T'HH:mm:ss")

                                    when {
                                        newValueDate != null && newValueDate.after(oldValueDate) -> {
                                            mergedJson.put(key, localJson.get(key))
                                            resultTimestampJson.put(key, newValue)
                                        }
                                        else -> resultTimestampJson.put(key, oldValue)
                                    }
                                }

                                // This replaces the remote timestamps, so keys that exist only in
                                // the local timestamps are dropped.
                                mergedJson.put("timestamps", resultTimestampJson)
                                mergedJson.put("modifiedAt", latestTimestamp(mergedJson, localJson, "modifiedAt"))
                                mergedJson.put("userModifiedAt", latestTimestamp(mergedJson, localJson, "userModifiedAt"))

                                // A final mergeDataObjects pass with the local JSON produces the
                                // stored value.
                                resultResolve = mergeDataObjects(mergedJson, localJson).toString()
                            }
                        }
                    } else {
                        when {
                            // Records of any other type merge only when both keys yield the same
                            // non-empty type.
                            remoteRecordType.isNotEmpty() && remoteRecordType == localRecordType -> {
                                val (remoteJson, localJson) = parseJsonPair(remoteRecord.value, localRecord.value)

                                val jsonObject = mergeDataObjects(remoteJson, localJson)
                                val resultJson = JSONObject(jsonObject.toString())
                                val metadataJson: JSONObject = JSONObject()
                                val remoteMetadataJSON: JSONObject = jsonObject.getJSONObject("metadata")
                                val localMetadataJson = localJson.getJSONObject("metadata")

                                // The two calls swap roles so that metadata keys from either side
                                // can reach metadataJson.
                                mergeMetadataValues(remoteMetadataJSON, localMetadataJson, metadataJson)
                                mergeMetadataValues(localMetadataJson, remoteMetadataJSON, metadataJson)

                                resultJson.put("metadata", metadataJson)
                                resultResolve = resultJson.toString()
                            }
                            else -> {
                                // Mismatched or unknown types are reported to Crashlytics, and the
                                // remote value is kept unchanged.
                                FirebaseCrashlytics.getInstance()
                                    .recordException(RuntimeException("Records to merge are not of the same type"))
                                resultResolve = remoteRecord.value
                            }
                        }
                    }
                    val record = conflict.resolveWithValue(resultResolve)
                    // Any record that reaches this point is counted as merged, even when one
                    // side's value was simply kept.
                    mergeRecords.markMerged()
                    record
                }
            }
            // The event collects one RecordMerge for each conflict.
            mergeEvent.add(mergeRecords)
            resolvedRecord
        }

        MergeTracker.track(mergeEvent)

        // The records are resolved before the success event is posted. Returning true tells the
        // sync to go on.
        dataSet.resolve(resolved)
        if (!isSilent) {
            EventBus.getDefault()
                .post(SyncDataResultsEvent(true, null))
        }
        return true
    }

    /**
     * A deleted dataset is reported as a success, but returning false declines the deletion.
     */
    override fun onDatasetDeleted(dataset: Dataset, datasetName: String): Boolean {
        if (!isSilent) {
            EventBus.getDefault()
                .post(SyncDataResultsEvent(true, null))
        }
        return false
    }

    /**
     * Each merged dataset is reported to Crashlytics, then opened and deleted by name. An open
     * that returns null is skipped.
     */
    override fun onDatasetsMerged(dataset: Dataset, mergedDatasetNames: MutableList<String>): Boolean {
        FirebaseCrashlytics.getInstance().recordException(
            CognitoMergeException("onDatasetsMerged callback: size of merged dataset is: ${mergedDatasetNames.size}"))
        val srcDataset = appComponent.cognitoSyncManager()
        for (datasetName in mergedDatasetNames) {
            val dsToDelete = srcDataset.openDataset(datasetName)
            dsToDelete?.delete()
        }
        return true
    }

    override fun onSuccess(dataset: Dataset, newRecords: MutableList<Record>) {
        val newRecordsSize = newRecords.size
        String.format("%d records synced", newRecordsSize)

        if (!isSilent) EventBus.getDefault().post(SyncDataResultsEvent(true, null))
        // A UserStatsWorker job is queued after every successful sync.
        val request = OneTimeWorkRequest.Builder(UserStatsWorker::class.java).build()
        WorkManager.getInstance(PManagerApplication.instance).enqueue(request)

        // The counter is reset to 1, not 0, after success.
        retryCount.set(1)
    }

    override fun onFailure(exception: DataStorageException) {

        // A generic failure event is posted first for every error type. A network error then posts
        // a second event carrying CONNECTION_ERROR.
        if (!isSilent) {
            EventBus.getDefault()
                .post(SyncDataResultsEvent(false, null))
        }

        when {
            exception is NetworkException -> {
                // A network error is not retried. It only resets the shared counter.
                retryCount.set(1)
                if (!isSilent) {
                    EventBus.getDefault()
                        .post(SyncDataResultsEvent(false,
                            SyncDataResultsEvent.ErrorType.CONNECTION_ERROR))
                }
            }

            // Both throttling forms call synchronize again through the backoff policy, which
            // shares the same counter.
            exception.cause is TooManyRequestsException -> {
                connectionRetryPolicy(block = { appComponent.cognitoSyncManager().synchronize(isSilent) },
                    isSilent = isSilent)
            }

            exception.cause is AmazonServiceException && (exception.cause as AmazonServiceException).errorCode.equals("Throttling",
                true) -> {
                connectionRetryPolicy(block = { appComponent.cognitoSyncManager().synchronize(isSilent) },
                    isSilent = isSilent)
            }
            else -> {
                /**
                 * Wipe the local Cognito data and sync again, up to three times in total
                 */
                FirebaseCrashlytics.getInstance()
                    .recordException(DataStorageException(exception.localizedMessage, exception.cause))
                // After a reset to 1, the values 1 and 2 pass this check, which allows two wipes;
                // the value 3 leads to logout. Starting from the initial 0 allows three wipes.
                if (retryCount.getAndIncrement() < 3) {
                    val manager = appComponent.cognitoSyncManager()
                    // Wiping the data and clearing the dataset happen under the manager's lock.
                    // synchronize is called after the lock is released.
                    synchronized(manager) {
                        manager.wipeData()
                        manager.dataset = null
                    }
                    manager.synchronize(isSilent)
                } else {
                    /**
                     * Reset the counter as we logout anyway
                     */
                    retryCount.set(1)
                    // The logout reason comes from the cause. It names the service and error code
                    // for AmazonServiceException and falls back to the exception's own class and
                    // message when there is no cause.
                    LogoutUtils.logout(PManagerApplication.instance,
                        LogoutUtils.LogoutType.DATASTORAGE_EXCEPTION,
                        when (exception.cause) {
                            is AmazonServiceException -> {
                                val amazonException = exception.cause as AmazonServiceException
                                "Class:${amazonException.javaClass.simpleName}, " +
                                        "Service:${amazonException.serviceName}, " +
                                        "Error Code:${amazonException.errorCode}"
                            }
                            null -> "Class:${exception.javaClass.simpleName}, Message: ${exception.localizedMessage}"
                            else -> "Cause class:${exception.cause?.javaClass?.simpleName}, " +
                                    "Cause message: ${exception.cause?.localizedMessage}, " +
                                    "Message: ${exception.localizedMessage}"
                        })
                }
            }
        }
    }

    companion object {
        /**
         * The counter starts at 0, and every reset sets it to 1. It is shared by all instances and
         * by both retry paths.
         */
        val retryCount = AtomicInteger(0)

        /**
         * Retries [block] after a delay of 300 milliseconds times 2 to the power of the retry count,
         * giving up after three attempts
         */
        fun connectionRetryPolicy(block: () -> Unit, isSilent: Boolean) {
            // Each call creates a new scope on the main dispatcher, which nothing keeps or
            // cancels.
            CoroutineScope(Job() + Dispatchers.Main).launch {
                val adjustedRetryCount = retryCount.getAndIncrement()
                if (adjustedRetryCount >= 3) {
                    if (!isSilent) {
                        EventBus.getDefault()
                            .post(SyncDataResultsEvent(false,
                                SyncDataResultsEvent.ErrorType.CONNECTION_ERROR))
                    }
                    // Once retries run out, the connection error is reported and the counter
                    // reset.
                    retryCount.set(1)
                } else {
                    // The delay is 300 × 2^count milliseconds: 0 gives 300, 1 gives 600, and 2
                    // gives 1200.
                    delay((Math.pow(2.0,
                        adjustedRetryCount.toDouble()).toFloat() * 300).toLong())
                    block()
                }
            }
        }
    }

    /**
     * Crashlytics receives this exception when a dataset merge happens.
     */
    inner class CognitoMergeException(message: String) : Exception(message)
}
