package com.brarilia.passwordmanager.userAccount.user

/** Outcome of an account action: onEnd when it succeeded, onStart when it failed. */
interface ActionCallback {
    fun onStart()
    fun onEnd()
}
