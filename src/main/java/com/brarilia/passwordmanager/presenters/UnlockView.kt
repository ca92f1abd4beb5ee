package com.brarilia.passwordmanager.presenters

import android.content.Context
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity

/**
 * Contract for the unlock flow. hideButtonProgress and showButtonProgress suspend the caller, and
 * the view supplies its own Context.
 */
interface UnlockView {
    fun showError(message: String)
    fun onTooManyAttempts()
    fun setLockScreenMode(mode: LockScreenActivity.LockScreenMode)
    suspend fun hideButtonProgress()
    suspend fun showButtonProgress()
    fun onUnlockSuccessful(key: String, action: ActionOnUnlock = ActionOnUnlock.DEFAULT)
    fun clearPassword()
    fun closeScreen()
    fun getContext(): Context
}
