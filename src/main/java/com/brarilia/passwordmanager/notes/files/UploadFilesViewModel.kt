/*
 * Gives file-upload screens the user's pro-benefit state and a stream of ids of files uploaded by
 * background work. WorkManager jobs carrying the upload tag are watched, and each job's result
 * file id is read from its output data. The ids are then fed one at a time into uploadedFileId.
 * Subclasses supply the tracking source, whose record type yields the analytic context, and the
 * screen name.
 */
package com.brarilia.passwordmanager.notes.files

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.map
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.tracking.parentTypeToName
import app.breach.api.AccountBreachInfo

abstract class UploadFilesViewModel : BaseFileManagerViewModel() {
    companion object {
        /**
         * A null or empty job list gives null, and jobs whose output lacks the result key are
         * skipped.
         */
        private fun extractFileIds(workInfos: List<WorkInfo>?): List<String>? = workInfos?.takeIf { it.isNotEmpty() }?.run {
            val ids = mutableListOf<String>()
            forEach { info ->
                val fileId = info.outputData.getString("UPLOAD_FILE_WORKER_RESULT_FILE_ID")
                fileId?.let { ids.add(it) }
            }
            ids
        }

        private fun postFileIds(result: MediatorLiveData<String>, fileIds: List<String>?) {
            // Each id is set in turn, so an active observer sees every id. Because every change of
            // the job list re-runs this, ids sent before are sent again.
            fileIds?.forEach { fileId -> result.value = fileId }
        }
    }

    abstract val trackingSource: AccountBreachInfo
    abstract val screenName: String?

    val licensed: LiveData<Boolean> =
        appDataSource.licensingRepo.licensesLiveData
            .map { licenses -> LicensingHelper.hasProBenefits(licenses) }

    private val workerFileIds: LiveData<List<String>?> =
        WorkManager.getInstance(PManagerApplication.instance)
            .getWorkInfosByTagLiveData("UPLOAD_FILE_WORKER_TAG")
            .map(UploadFilesViewModel.Companion::extractFileIds)

    /**
     * Turns each list from workerFileIds into single ids, one value per id.
     */
    val uploadedFileId = MediatorLiveData<String>().apply {
        addSource(workerFileIds) { ids -> postFileIds(this, ids) }
    }

    override val analyticContext: String
        get() = parentTypeToName(trackingSource.recordType)

    /**
     * Passes the inherited uploadedFileIds collection, not the ids emitted by uploadedFileId, to
     * the repository.
     */
    fun deleteCreatedFiles() {
        filesRepo.removeCollection(uploadedFileIds, true)
    }
}
