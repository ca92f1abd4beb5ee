/*
 * Works out which login identifier is used most often across the stored accounts and saves it to
 * shared preferences. `onHandleWork` runs as `JobIntentService` work and only reads accounts when
 * `KeyStoreManager` returns a non-empty key. Account user names and e-mails are counted together
 * in one map, so the same string used in both fields adds up. Ties are settled in favour of the
 * current user's e-mail when it is among them. `getMostUsedUsername` reads the stored value and
 * falls back to the current e-mail when nothing non-empty is stored.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.crypto.keystore.KeyStoreManager
import app.di.AppComponentHolder
import prefs.PrefsUtils

class UserStatsHelperService : JobIntentService(){

    companion object {
        var JOB_ID: Int = 587613
        const val PREF_MOST_USED_USERNAME = "pref_most_used_username"

        fun getMostUsedUsername(context: Context): String? {
            var mostUsedUsername = PrefsUtils.getString(context, PREF_MOST_USED_USERNAME, null)
            // fall back to the account's own user name when nothing was stored yet
            if (mostUsedUsername.isNullOrEmpty()) {
                mostUsedUsername = AppComponentHolder.getAppComponent().dataRepo.currentEmail()
            }
            return mostUsedUsername
        }
    }

    override fun onHandleWork(intent: Intent) {
        var randomMostUsedUsername: String? = null
        // Without the vault key the accounts cannot be read, so the stored preference stays
        // unchanged.
        val key = KeyStoreManager.getKey(null)
        if (!key.isNullOrEmpty()) {
            val repository = AppComponentHolder.getSessionComponent().accountsDataRepo
            repository.loadDataIfEmpty()
            val accounts = repository.getAllData()

            if (accounts != null) {
                val usernameCounts = HashMap<String, Int>()
                // `occurences` holds the highest count seen so far. `hasMultipleMostUsedUsernames`
                // says whether another value has also reached that count.
                var occurences = 0
                var hasMultipleMostUsedUsernames = false

                // Trace for accounts (a, x@e), (a, ""), (b, x@e): a=1 sets the max to 1; x@e=1
                // ties; a=2 sets the max to 2 and clears the tie; b=1 is ignored; x@e=2 ties
                // again. The result is a tie between a and x@e at 2.
                accounts.forEach { account ->
                    if (account.username.length > 0) {
                        usernameCounts.put(account.username, (usernameCounts.get(account.username)
                                ?: 0) + 1)
                        // A new strict maximum clears any earlier tie, because the old tied values
                        // now sit below it.
                        if (usernameCounts.get(account.username)!! > occurences) {
                            occurences = usernameCounts.get(account.username)!!
                            hasMultipleMostUsedUsernames = false
                            randomMostUsedUsername = account.username
                        } else if (usernameCounts.get(account.username) != null && usernameCounts.get(account.username) == occurences) {
                            hasMultipleMostUsedUsernames = true
                        }
                    }
                    if (account.email.length > 0) {
                        usernameCounts.put(account.email, (usernameCounts.get(account.email)
                                ?: 0) + 1)
                        if (usernameCounts.get(account.email)!! > occurences) {
                            occurences = usernameCounts.get(account.email)!!
                            hasMultipleMostUsedUsernames = false
                            randomMostUsedUsername = account.email
                        } else if (usernameCounts.get(account.email) != null && usernameCounts.get(account.email) == occurences) {
                            hasMultipleMostUsedUsernames = true
                        }
                    }
                }

                if (hasMultipleMostUsedUsernames) {
                    // The set keeps the `HashMap` iteration order, so without the user's e-mail
                    // among the tied values the chosen element is not predictable from account
                    // order.
                    val mostUsedUsernameList = usernameCounts.filter { it.value == occurences }.mapTo(LinkedHashSet()) { it.key }
                    val userEmail = AppComponentHolder.getAppComponent().dataRepo.currentEmail()
                    when {
                        mostUsedUsernameList.contains(userEmail) -> randomMostUsedUsername = userEmail
                        else -> randomMostUsedUsername = mostUsedUsernameList.elementAt(0)
                    }
                }
            }
        }

        // Only a non-blank result is written. A missing key, null accounts, or accounts with only
        // empty fields leave the earlier stored value untouched.
        if (randomMostUsedUsername != null && randomMostUsedUsername!!.isNotBlank())
            PrefsUtils.putString(this, PREF_MOST_USED_USERNAME, randomMostUsedUsername!!)
    }

}
