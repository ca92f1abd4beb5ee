package com.brarilia.passwordmanager.userAccount.user

/** Outcome of an account action: onSuccess when it succeeded, onStart when it failed. */
interface ActionCallback {
    fun onStart()
    fun onSuccess()
}
