/*
 * Decides and records how far the account's migration has got. A status string saved in
 * preferences marks completion locally; otherwise the status is fetched from the server, saved,
 * then parsed into MigrationStatus. Callers test that result with needsMigration and keep an
 * attempt counter in preferences alongside it.
 */
package com.brarilia.passwordmanager.utils.migration

import android.content.Context
import app.di.AppComponentHolder
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import prefs.ConnectivityUtil
import settings.SettingsStore

object MigrationUtils {

    suspend fun checkMigrationStatus(context: Context): MigrationStatus? {
        return withContext(Dispatchers.IO) {
            // A locally completed migration skips the network round trip entirely.
            if (isMigrationCompleted(context))
                MigrationStatus.MIGRATION_COMPLETED
            else fetchMigrationStatus()
        }
    }

    suspend fun fetchMigrationStatus(context: Context = PManagerApplication.instance): MigrationStatus? {
        return withContext(Dispatchers.IO) {
            //fetch migrationStatus only if you are connected to network
            if (ConnectivityUtil.isNetworkAvailable(context).not()) {
                return@withContext null
            }

            val migrationStatus = UserDataManager().fetchMigrationStatus(context)
            if (migrationStatus == null) return@withContext null
            // The raw string is saved before parsing, so an unrecognised value is still stored
            // while this method returns null for it.
            saveMigrationStatus(context, migrationStatus)

            return@withContext MigrationStatus.fromValue(migrationStatus)
        }
    }

    fun getMigrationAttempts(context: Context): Int {
        return AppPreferences.getDataMigrationAttempts(context)
    }

    fun hasAccountName(): Boolean {
        // True only when the repository's current email is neither null nor empty.
        return !AppComponentHolder.appComponent.dataRepo.currentEmail().isNullOrEmpty()
    }

    fun isMigrationCompleted(context: Context): Boolean {
        val storedMigrationStatus = AppPreferences.getDataMigrationStatus(context)
        val status = MigrationStatus.fromValue(storedMigrationStatus)
        return status == MigrationStatus.MIGRATION_COMPLETED
    }

    fun migrateUnlockGracePeriod(context: Context) {
        // Nothing is written to settings when no unlock time is returned.
        AppPreferences.consumeUnlockTime(context)?.let { unlockTime ->
            SettingsStore.setUnlockGracePeriod(unlockTime)
        }
    }


    fun setMigrationAttempts(context: Context, attempts: Int) {
        AppPreferences.setDataMigrationAttempts(context, attempts)
    }

    fun saveMigrationStatus(context: Context, status: String) {
        AppPreferences.setDataMigrationStatus(context, status)
    }

    fun needsMigration(status: MigrationStatus?): Boolean {
        // Failed, aborted, not-started and non-migratable statuses count as needing migration;
        // started, migrated, completed and null statuses do not.
        return when (status) {
            MigrationStatus.MIGRATION_NOT_STARTED,
            MigrationStatus.DATA_FAILED,
            MigrationStatus.DATA_ABORTED,
            MigrationStatus.FILES_FAILED,
            MigrationStatus.FILES_ABORTED,
            MigrationStatus.NON_MIGRATABLE -> {
                true
            }
            else -> {
                false
            }
        }
    }

}
