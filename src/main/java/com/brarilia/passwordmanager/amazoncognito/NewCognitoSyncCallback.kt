/*
 * Turns the callback-style Cognito dataset sync into a single coroutine result by resuming the
 * continuation passed in at construction. onSuccess resumes it with the dataset's full key-value
 * map, and onFailure resumes it with the storage exception. While a sync is running, conflicts are
 * resolved one record at a time, and the outcomes are collected into one merge event for tracking.
 * Datasets reported as merged into this one are logged as a non-fatal exception and then deleted.
 * Only onSuccess and onFailure touch the continuation, and a Kotlin continuation may be resumed
 * only once.
 */
package com.brarilia.passwordmanager.amazoncognito

import app.di.AppComponentHolder
import com.amazonaws.mobileconnectors.cognito.Dataset
import com.amazonaws.mobileconnectors.cognito.Record
import com.amazonaws.mobileconnectors.cognito.SyncConflict
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException
import com.brarilia.passwordmanager.amazoncognito.functionalityTracking.MergeEvent
import com.brarilia.passwordmanager.amazoncognito.functionalityTracking.MergeResolutionEntry
import com.brarilia.passwordmanager.amazoncognito.functionalityTracking.MergeTracker
import crash.CrashReporter
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class NewCognitoSyncCallback(
    private val continuation: CancellableContinuation<Result<Map<String, String>>>
) : Dataset.SyncCallback {

    private val tag = "NewCognitoSyncCallback"

    /**
     * Exists only so onDatasetsMerged has a distinct exception type to report to the crash
     * reporter.
     */
    inner class CognitoMergeException(message: String) : Exception(message)

    // A record deleted on either side (null value) wins; otherwise both values are merged.
    private fun mergeSyncConflicts(syncConflicts: List<SyncConflict>): List<Record> {
        val resolvedRecords = ArrayList<Record>()
        val mergeEvent = MergeEvent()
        syncConflicts.forEach {
            val remote = it.remoteRecord
            val local = it.localRecord
            // Looked up again for every conflict; it becomes an empty string when no credentials
            // provider is set.
            val identityId = AppComponentHolder.getAppComponent().cognitoSyncManager.getIdentityId() ?: ""
            val entry = MergeResolutionEntry(local, remote, identityId)

            if (remote.value == null) {
                resolvedRecords.add(it.resolveWithRemoteRecord())
                entry.markDeleted()
            } else if (local.value == null) {
                resolvedRecords.add(it.resolveWithLocalRecord())
                entry.markDeleted()
            } else {
                // Remote is passed first and local second.
                val r = JsonRecordMerger.mergeRecord(remote, local)
                resolvedRecords.add(it.resolveWithValue(r))
                entry.markMerged()
            }
            mergeEvent.addEntry(entry)
        }
        /**
         * Called once after the loop, so an empty conflict list still tracks an event with no
         * entries.
         */
        MergeTracker.track(mergeEvent)
        return resolvedRecords
    }

    override fun onConflict(dataset: Dataset, conflicts: List<SyncConflict>): Boolean {
        // Every conflict is resolved before returning true, which lets the SDK continue the sync.
        dataset.resolve(mergeSyncConflicts(conflicts))
        return true
    }

    override fun onDatasetDeleted(dataset: Dataset, datasetName: String): Boolean {
        return false
    }

    override fun onDatasetsMerged(
        dataset: Dataset,
        mergedDatasetNames: List<String>
    ): Boolean {
        // Records only the number of merged dataset names, not the names themselves.
        CrashReporter.getInstance().recordException(CognitoMergeException("onDatasetsMerged: size of merged dataset is: ${mergedDatasetNames.size}"))

        val pmCognitoSyncManager = AppComponentHolder.getAppComponent().cognitoSyncManager
        mergedDatasetNames.forEach { name ->
            pmCognitoSyncManager.getDataset(name)?.let {
                // A name the manager cannot open returns null and is skipped.
                it.delete()
            }
        }
        return true
    }

    override fun onSuccess(dataset: Dataset, newRecords: MutableList<Record>) {
        // Returns everything the dataset holds, not just newRecords.
        continuation.resume(Result.success(dataset.all))
    }

    override fun onFailure(exception: DataStorageException) {
        continuation.resume(Result.failure(exception))
    }
}
