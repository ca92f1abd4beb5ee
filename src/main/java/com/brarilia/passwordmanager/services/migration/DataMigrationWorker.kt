/*
 * Moves a user's synced records and their attached files out of Cognito and S3 into the vault as a
 * WorkManager background job. doWork reads the locally stored migration status, then fetches and
 * decodes the Cognito records with the keystore key, bulk-saves the converted entities to the
 * vault, and re-encrypts the records' files. Each stage is bracketed by updateStatus calls that
 * report progress through UserDataManager. The companion holds the stateless steps: scheduling,
 * fetching records, and downloading, decrypting, re-encrypting, staging and uploading files. Every
 * failure path funnels through logException to the crash reporter.
 */
package com.brarilia.passwordmanager.services.migration

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.amazonaws.AmazonServiceException
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.brarilia.passwordmanager.amazoncognito.decodeRecords
import com.brarilia.passwordmanager.data.filemanager.FileCryptorVault
import com.brarilia.passwordmanager.data.filemanager.FileKeyCipher
import com.brarilia.passwordmanager.data.filemanager.FileRepository
import com.brarilia.passwordmanager.data.filemanager.FileResult
import com.brarilia.passwordmanager.data.filemanager.S3TransferHelper
import com.brarilia.passwordmanager.data.filemanager.constants.PhotoSize
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import com.brarilia.passwordmanager.utils.migration.MigrationStatus
import com.brarilia.passwordmanager.utils.migration.MigrationStatus.DATA_FAILED
import com.brarilia.passwordmanager.utils.migration.MigrationStatus.DATA_MIGRATED
import com.brarilia.passwordmanager.utils.migration.MigrationStatus.DATA_STARTED
import com.brarilia.passwordmanager.utils.migration.MigrationStatus.FILES_ABORTED
import com.brarilia.passwordmanager.utils.migration.MigrationStatus.FILES_FAILED
import com.brarilia.passwordmanager.utils.migration.MigrationStatus.FILES_STARTED
import com.brarilia.passwordmanager.utils.migration.MigrationStatus.MIGRATION_COMPLETED
import com.brarilia.passwordmanager.utils.migration.MigrationStatus.NON_MIGRATABLE
import com.brarilia.passwordmanager.utils.migration.MigrationUtils
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.Result as VaultResult
import com.lanretro.vault.VaultSyncError
import com.lanretro.vault.data.IdscObject
import app.di.AppComponentHolder
import app.crypto.keystore.KeyStoreManager
import crash.CrashReporter
import app.vault.convert.VaultConverter
import app.vault2.VaultItem
import app.breach.api.RecordInfo as BreachVaultItem
import files.FileUtils
import media.filesSubDir
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This worker is responsible for:
 * - setting flags to aws user data,
 * - migrating data from aws to vault
 * - migrating files from aws to vault*/
class DataMigrationWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    /**
     * Every status write in updateStatus goes through this single instance for the whole run.
     */
    private val userDataManager: UserDataManager = UserDataManager()

    /**
     * All work runs on the IO dispatcher. Each early exit returns Result.failure rather than
     * retry, so WorkManager does not rerun the job; another attempt needs scheduleWork to be
     * called again.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val currentStatus = MigrationUtils.fetchMigrationStatus(applicationContext)
            ?: return@withContext Result.failure()

        if (!MigrationUtils.needsMigration(currentStatus)) return@withContext Result.failure()

        val decryptKey =
            KeyStoreManager.getKey() ?: return@withContext Result.failure()

        // A null file key is not rejected here, because it matters only when there are files;
        // migrateFiles fails the run on a null or empty key once it finds VaultItems.
        val fileKey = KeyStoreManager.getFileKey()

        val result = getAllCognitoData(
            applicationContext,
            decryptKey
        )

        val list = result.result

        // A reported exception and a missing list are both fatal. No status is written, so the
        // remote status stays whatever it was before this run.
        if (result.exception != null || list == null) {
            val message = "Can't decrypt data from Cognito"
            logException(message, result.exception)
            return@withContext Result.failure()
        }

        // Resume path: in these states the records were already saved to the vault, so only the
        // file stage reruns. The decoded list is still needed to learn which item ids own files.
        if (currentStatus == FILES_FAILED || currentStatus == FILES_ABORTED) {
            return@withContext migrateFiles(fileKey, list)
        }

        // Writing DATA_STARTED also bumps the local attempt counter inside updateStatus.
        val isFlagUpdated = updateStatus(DATA_STARTED)
        if (!isFlagUpdated) return@withContext Result.failure()

        val vaultSaving = saveConvertedEntities(list)
        if (vaultSaving.exception != null) {
            handleVaultSaveError(vaultSaving)
            return@withContext Result.failure()
        }

        // Covers a save that returned false without any exception, so there is no cause to report.
        if (vaultSaving.result == false) {
            val errorMessage = "Error while saving data in Vault, ${vaultSaving.result}"
            logException(errorMessage)

            updateStatus(
                status = DATA_FAILED,
                errorMessage = "Error while saving data in Vault: no error provided"
            )
            return@withContext Result.failure()
        }

        val success = updateStatus(DATA_MIGRATED)
        if (!success) {
            val message = "All is migrated, but can't update the status : ${DATA_MIGRATED}"
            logException(message)
            return@withContext Result.failure()
        }

        // From here the file stage's Result becomes the worker's Result.
        migrateFiles(fileKey, list)
    }

    /**
     * Maps a failed bulk save to a remote status. A VaultSyncError with errorCode 413 or 403
     * becomes NON_MIGRATABLE with that code; one with code 500 becomes DATA_FAILED with 500. Any
     * other exception type becomes DATA_FAILED with a null status code, and its message comes from
     * the exception's string form.
     */
    private suspend fun handleVaultSaveError(vaultSaving: VaultResult<Boolean>) {
        val errorMessage = "Can't save data in Vault"
        logException(errorMessage, vaultSaving.exception)

        val vaultException = vaultSaving.exception
        if (vaultException !is VaultSyncError) {
            updateStatus(
                status = DATA_FAILED,
                errorMessage = "$errorMessage: ${vaultSaving.exception}",
                statusCode = null
            )
        } else {
            val nonRetryCodes = listOf(
                413,
                403
            )
            val newStatus =
                if (nonRetryCodes.contains(vaultException.errorCode)) NON_MIGRATABLE else DATA_FAILED

            updateStatus(
                status = newStatus,
                errorMessage = "$errorMessage: ${vaultException.errorMessage}\n" +
                        "request-id: ${vaultException.requestId}\n" +
                        "failed on: ${vaultException.schemaErrors}",
                statusCode = vaultException.errorCode
            )
        }
    }

    /**
     * Only the list entries that are VaultItem are treated as owning files. The order is
     * FILES_STARTED, the key check, the file conversion, then MIGRATION_COMPLETED. The completed
     * status is saved locally only after the remote update succeeds, so a failed remote write
     * leaves the local state needing migration.
     */
    private suspend fun migrateFiles(
        fileKey: String?,
        list: List<BreachVaultItem>
    ): Result {
        val vaultItems = list.filterIsInstance<VaultItem>()
        // With no VaultItems there is nothing to transfer, so the run completes directly without
        // reporting FILES_STARTED.
        if (vaultItems.isEmpty()) {
            val success = updateStatus(MIGRATION_COMPLETED)
            if (!success) {
                val message = "Can't update ${MIGRATION_COMPLETED} status of 0 files."
                logException(message)
                return Result.failure()
            }

            MigrationUtils.saveMigrationStatus(
                applicationContext,
                MIGRATION_COMPLETED.status
            )
            return Result.success()
        }

        val isFilesStarted = updateStatus(FILES_STARTED)
        if (!isFilesStarted) {
            return Result.failure()
        }

        // FILES_STARTED has already been reported at this point, so FILES_FAILED overwrites it.
        // That makes a later run take the files-only resume path in doWork.
        if (fileKey.isNullOrEmpty()) {
            updateStatus(FILES_FAILED)
            val message = "DecryptionFileKey is empty during the migration"
            logException(message)
            return Result.failure()
        }

        val successReEncrypt = startFilesMigration(applicationContext, vaultItems, fileKey)

        if (!successReEncrypt) {
            updateStatus(FILES_FAILED)
            return Result.failure()
        }

        val isMigrationCompletedConfirmed = updateStatus(MIGRATION_COMPLETED)
        if (isMigrationCompletedConfirmed) {
            MigrationUtils.saveMigrationStatus(
                applicationContext,
                MIGRATION_COMPLETED.status
            )
            return Result.success()
        }

        val message = "Files are migrated but can't update $MIGRATION_COMPLETED status"
        logException(message)
        return Result.failure()
    }

    /**
     * Returns only the outcome of the remote update. The local side effects below run whether or
     * not that update succeeded.
     */
    private suspend fun updateStatus(
        status: MigrationStatus,
        errorMessage: String = "",
        statusCode: Int? = null
    ): Boolean {

        val result = userDataManager.updateMigrationStatus(
            applicationContext,
            status,
            errorMessage,
            statusCode
        )
        // For example, a stored count of 2 becomes 3 each time DATA_STARTED is written, even if
        // the remote write failed.
        if (status == DATA_STARTED) {
            val count = MigrationUtils.getMigrationAttempts(applicationContext)
            MigrationUtils.setMigrationAttempts(applicationContext, count + 1)
        }
        if (status == MIGRATION_COMPLETED) {
            // Completion resets the Cognito sync manager.
            AppComponentHolder.appComponent.cognitoSyncManager.reset()
        }
        return result
    }

    companion object {

        /**
         * The unique work name is the class's simple name, and REPLACE means a new call cancels
         * any pending or running instance before enqueuing. The job waits for a connected network.
         * The returned id lets callers observe this particular request.
         */
        fun scheduleWork(context: Context): UUID {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val migrationWorkRequest = OneTimeWorkRequestBuilder<DataMigrationWorker>()
                .addTag(DataMigrationWorker::class.java.simpleName)
                .setConstraints(constraints)
                .build()

            val workManager = WorkManager.getInstance(context)
            workManager.enqueueUniqueWork(
                DataMigrationWorker::class.java.simpleName,
                ExistingWorkPolicy.REPLACE,
                migrationWorkRequest
            )

            return migrationWorkRequest.id
        }

        /**
         * Downloads each candidate object into old_files, decrypts it with the file key,
         * re-encrypts it with the vault keys into new_files, copies new_files into the app files
         * directory, and uploads it through the session's file repository. Download, size and
         * encryption problems throw; only decrypt failures are skipped.
         */
        private suspend fun fileMigration(
            context: Context,
            credentialsProvider: CognitoCachingCredentialsProvider,
            vaultList: List<VaultItem>,
            fileKey: String,
            internalMasterKey: SecureBinary,
            obfuscationKey: SecureBinary
        ): Boolean {
            val oldIntermediateDir = filesSubDir(context, "old_files")
            val newIntermediateDir = filesSubDir(context, "new_files")

            // Staging directories are emptied first, so leftovers from an interrupted run are not
            // copied or uploaded again.
            if ((oldIntermediateDir.list()?.size ?: 0) > 0) {
                oldIntermediateDir.listFiles()?.forEach { it.deleteRecursively() }
            }
            if ((newIntermediateDir.list()?.size ?: 0) > 0) {
                newIntermediateDir.listFiles()?.forEach { it.deleteRecursively() }
            }

            // Builds the plain id plus one name per PhotoSize suffix. For example, two items and
            // three sizes would give eight names, each looked up in S3 separately.
            val fileNameList = mutableListOf<String>()
            vaultList.forEach { item ->
                fileNameList.add(item.id)
                PhotoSize.values().forEach { photoSize ->
                    fileNameList.add(item.id + photoSize.suffix)
                }
            }

            val s3Client = S3TransferHelper.createS3Client(
                context,
                credentialsProvider
            )

            fileNameList.forEach {
                val file = File(oldIntermediateDir, it)
                // Objects are keyed under the Cognito identity id, in the form identityId/name.
                val fullName = "${credentialsProvider.identityId}/$it"

                // A null size means the object is absent, has zero length or is refused with 403,
                // so that name is skipped rather than treated as an error.
                val fileSize = getObjectSize(s3Client, fullName)
                if (fileSize == null) {
                    // skip empty files
                    return@forEach
                }

                val result = S3TransferHelper.downloadFile(
                    context,
                    s3Client,
                    file,
                    fullName
                )

                if (result is FileResult.Failure) {
                    throw IllegalStateException(
                        "failed to download file " + it +
                                ", errorMessage: " + result.error + ", " + result.code
                    )
                }

                result as FileResult.Success

                val encryptedFile = result.data
                // Comparing against the metadata size catches truncated downloads. The exception
                // is caught in startFilesMigration, which turns it into false.
                if (encryptedFile.length() != fileSize) {
                    throw IllegalStateException("failed to download file $it")
                }

                // The part before the first underscore is the item id used as the decryption
                // input. For example, "abc_thumb" decrypts with "abc", while "abc" stays as it is.
                val fileId = if (it.contains("_")) {
                    it.split("_")[0]
                } else {
                    it
                }

                val decryptResult = FileKeyCipher.decryptFileResult(
                    encryptedFile,
                    fileId,
                    fileKey
                )

                // Unlike download or encryption errors, a file that won't decrypt is only
                // reported, and the loop moves on to the next name.
                if (decryptResult !is FileResult.Success) {
                    val e = IllegalStateException("Can't decrypt: $it")
                    reportConversionError(e)
                    return@forEach
                }


                val rawData = decryptResult.data
                // The normalized id serves both as the path input to the vault cipher and as the
                // new file's base name.
                val migratePath = VaultIds.normalizeGuid(fileId)
                val reEncryptedData = FileCryptorVault.encryptBytes(
                    rawData,
                    migratePath,
                    internalMasterKey,
                    obfuscationKey
                ) ?: throw IllegalStateException("Can't encrypt file: $it")

                // The size suffix is carried over after the underscore, so "abc_thumb" becomes the
                // normalized id plus "_thumb". Only the second underscore-separated segment is
                // kept.
                val fullNewFileId = if (it.contains("_")) {
                    "${migratePath}_${it.split("_")[1]}"
                } else {
                    migratePath
                }
                File(newIntermediateDir, fullNewFileId).writeBytes(reEncryptedData)
            }


            val newFilesDir = FileUtils.getFilesDirectory(context)
            // Copying overwrites existing files of the same name. A false return aborts before
            // staging is cleared.
            if (!newIntermediateDir.copyRecursively(newFilesDir, true)) {
                throw IllegalStateException("Can't move encrypted files to " + newFilesDir.name)
            }

            // Staging is removed only on this path; after an exception it stays until the next
            // run's cleanup.
            oldIntermediateDir.deleteRecursively()
            newIntermediateDir.deleteRecursively()

            val repository = AppComponentHolder.getSessionComponent().fileRepository
            var result = true
            // walkTopDown also yields newFilesDir itself, so files at its top level are uploaded
            // too. Because "result" is placed after the "&&", every directory is still uploaded
            // after an earlier failure, and the run returns false if any directory fails.
            newFilesDir.walkTopDown()
                .filter { file -> file.isDirectory }
                .forEach { directory ->
                    result = repository.addFilesFromDirectory(context, directory) && result
                }
            return result
        }

        @VisibleForTesting
        internal suspend fun getAllCognitoData(
            context: Context,
            decryptKey: String
        ): VaultResult<List<BreachVaultItem>> {

            val records = AppComponentHolder.appComponent.cognitoSyncManager.synchronizeCognitoData(context)
            if (records.isFailure) {
                val message = "Can't get Cognito data"
                logException(message, records.exceptionOrNull())
                return VaultResult(exception = records.exceptionOrNull() as? Exception)
            }
            val list = decodeRecords(records.getOrThrow(), decryptKey)
            return VaultResult(list)
        }

        /**
         * Returns the object's content length, with zero mapped to null. A 403 whose message is
         * "Forbidden" is also mapped to null, so callers treat such an object as missing. Every
         * other exception is rethrown to the caller.
         */
        fun getObjectSize(
            s3Client: AmazonS3,
            fullName: String
        ): Long? {
            try {
                return s3Client.getObjectMetadata(
                    "example-pwm-user-files-prod",
                    fullName
                )
                    ?.contentLength?.takeIf { it != 0L }
            } catch (e: Exception) {
                if (e is AmazonS3Exception) {
                    if ((e as AmazonServiceException).errorMessage == "Forbidden" && e.statusCode == 403) {
                        return null
                    }
                }

                throw e
            }
        }

        /**
         * Reports through the same crash path as other failures, but is not used to decide whether
         * the run continues.
         */
        fun reportConversionError(e: Throwable) {
            logException("Error while converting files during migration", e)
        }

        /**
         * If conversion yields no entities, the save counts as a success without calling bulkSave.
         */
        private suspend fun saveConvertedEntities(entities: List<BreachVaultItem>): VaultResult<Boolean> {
            val entityList: List<IdscObject> =
                VaultConverter.convert(entities)
            if (entityList.isEmpty()) return VaultResult(result = true)

            return VaultHelper.bulkSave(entityList)
        }

        /**
         * Returns false without writing any status when credentials or vault keys are missing. Any
         * exception from fileMigration is logged and also becomes false, after which migrateFiles
         * records FILES_FAILED.
         */
        private suspend fun startFilesMigration(
            context: Context,
            vaultList: List<VaultItem>,
            fileKey: String
        ): Boolean {
            val credentialsProvider = AppComponentHolder.appComponent.cognitoSyncManager.credentialsProvider
                ?: return false

            val internalMasterKey = VaultHelper.getKey()
            val obfuscationKey = VaultHelper.getObfuscationKey()
            if (internalMasterKey == null || obfuscationKey == null) {
                return false
            }

            try {
                return fileMigration(
                    context,
                    credentialsProvider,
                    vaultList,
                    fileKey,
                    internalMasterKey,
                    obfuscationKey
                )
            } catch (e: Exception) {
                val message = "Error while converting files during migration"
                logException(message, e)
                return false
            }
        }
    }
}

/** Reports a migration failure with its message to the crash reporter. */
private fun logException(message: String, cause: Throwable? = null) {
    // Wrapping the message in a RuntimeException keeps the original cause chained, so the report
    // carries both the message and the cause's stack trace.
    CrashReporter.getInstance().recordException(RuntimeException(message, cause))
}

/** Uploads every file directly inside directory to the vault's file storage; false if any fails. */
private suspend fun FileRepository.addFilesFromDirectory(context: Context, directory: File): Boolean =
    directory.listFiles().orEmpty().filter { it.isFile }.map { uploadFileToS3(context, it) }.all { it }
