/*
 * Runs a delayed one-off background job that finds the username or email appearing most often
 * across stored accounts, saves it in preferences, and reports item counts to tracking. doWork
 * first calls computeMostUsedUsername, which needs setup to be complete and a keystore key, and
 * reads accounts through the session component. It then calls logAnalytics, whose
 * NullPointerException and ExecutionException are swallowed. getMostUsedUsername reads the saved
 * value back and falls back to the current account email.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import androidx.annotation.WorkerThread
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.data.dataRepos.AccountsDataRepo
import com.brarilia.passwordmanager.tracking.Tracking
import app.di.AppComponentHolder
import app.crypto.keystore.KeyStoreManager
import prefs.PrefsUtils
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class UserStatsWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    companion object {
        private val TAG = UserStatsWorker::class.java.simpleName

        /**
         * Enqueues a plain, non-unique request with a two-minute initial delay, so each call adds
         * another run.
         */
        fun scheduleWork() {
            val oneTimeWorkRequest = OneTimeWorkRequestBuilder<UserStatsWorker>()
                .setInitialDelay(2, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(PManagerApplication.instance)
                .enqueue(oneTimeWorkRequest)
        }

        fun clearMostUsedUsername(context: Context) {
            PrefsUtils.putString(context, "pref_most_used_username", null)
        }

        /**
         * Returns the stored name, or the current email when the stored name is null or empty, or
         * "" when that is null too, so it never returns null.
         */
        fun getMostUsedUsername(context: Context): String {
            var username =
                PrefsUtils.getString(context, "pref_most_used_username", null)
            if (username.isNullOrEmpty()) {
                username = AppComponentHolder.getAppComponent().dataRepo.currentEmail() ?: ""
            }
            return username
        }
    }

    @Suppress("LoopWithTooManyJumpStatements")
    @WorkerThread
    fun computeMostUsedUsername(): String? {
        // Returns null before touching any repository when setup is incomplete or no key exists.
        if (!AppPreferences.isSetupComplete(applicationContext) || KeyStoreManager.getKey() == null) {
            return null
        }

        val sessionComponent = AppComponentHolder.getSessionComponent()
        val repository: AccountsDataRepo = sessionComponent.accountsDataRepo
        val key = KeyStoreManager.getKey(null)

        if (key.isNullOrEmpty()) {
            return null
        }

        // Loads accounts when the repository is empty, and a null list from getAllData ends the
        // method with null.
        repository.loadDataIfEmpty()
        val accounts = repository.getAllData() ?: return null

        val usernames: MutableMap<String, Int> = HashMap()
        var maxOccurrenceUsernameCount = 0
        var maxOccurrenceUsername: String? = null
        var hasDuplicateUsernames = false

        for (account in accounts) {
            val usernameAndEmail: MutableList<String> = ArrayList(2)
            // Username and email are counted as separate entries, so an account with both set to
            // the same string adds two to it; empty strings are skipped, so if no account has a
            // non-empty value the result stays null.
            usernameAndEmail.add(account.username)
            usernameAndEmail.add(account.email)

            // Using the username as well as email
            for (username in usernameAndEmail) {
                if (username.isEmpty()) {
                    continue
                }
                // Increment username occurrence
                var count = usernames[username] ?: 0
                count += 1
                usernames[username] = count

                // hasDuplicateUsernames means another name has reached the current maximum: a new
                // maximum clears it and an equal count sets it. Example: accounts (a, x) then (b,
                // a) give a=1, then x=1 (tie), then b=1 (tie), then a=2 (new maximum, flag
                // cleared), so the result is a.
                if (count > maxOccurrenceUsernameCount) {
                    hasDuplicateUsernames = false
                    maxOccurrenceUsernameCount = count
                    maxOccurrenceUsername = username
                } else if (count.compareTo(maxOccurrenceUsernameCount) == 0) {
                    hasDuplicateUsernames = true
                }
            }
        }

        // We have more than one username with max occurrence.
        if (hasDuplicateUsernames) {
            // The loop iterates the HashMap, so the set's order, and with it the fallback pick
            // below, follows hash order rather than account order.
            val usernameSet: MutableSet<String> = LinkedHashSet()
            for ((username, count) in usernames) {
                if (count == maxOccurrenceUsernameCount) {
                    usernameSet.add(username)
                }
            }
            // Prefer the current user's username when it is among them
            val currentUsername = AppComponentHolder.getAppComponent().dataRepo.currentEmail() ?: ""
            maxOccurrenceUsername = if (usernameSet.contains(currentUsername)) {
                currentUsername
            } else {
                // Otherwise take the first of them.
                usernameSet.elementAt(0)
            }
        }
        return maxOccurrenceUsername
    }

    @Suppress("NestedBlockDepth")
    suspend fun logAnalytics() {
        // Collects six counts from the session repositories and passes them to Tracking in the
        // order trackAccountTotals takes them.
        val sessionComponent = AppComponentHolder.getSessionComponent()
        val logins = sessionComponent.accountsDataRepo.countLogins()
        val secNotes = sessionComponent.notesDataRepo.countNotes()
        val wallet = sessionComponent.walletDataRepo.countCards()
        val generatedPass = sessionComponent.accountsDataRepo.countAutoGeneratedPasswords()
        val authenticators = sessionComponent.authenticatorsDataRepo.countAuthenticators()
        val attachments = sessionComponent.filesDataRepo.getFileCount()
        Tracking.trackAccountTotals(
            logins,
            secNotes,
            wallet,
            generatedPass,
            authenticators,
            attachments
        )
    }

    @WorkerThread
    override suspend fun doWork(): Result {
        val computedUsername = computeMostUsedUsername()
        // Only a non-blank result overwrites the stored name, so a null or blank result leaves the
        // earlier value in place.
        if (!computedUsername.isNullOrBlank()) {
            PrefsUtils.putString(
                applicationContext,
                "pref_most_used_username",
                computedUsername
            )
        }
        try {
            logAnalytics()
        } catch (npe: NullPointerException) {
            // Ignored
        } catch (e: ExecutionException) {
            // Ignored
        }
        // Reports success in every case, so WorkManager never retries this job.
        return Result.success()
    }
}
