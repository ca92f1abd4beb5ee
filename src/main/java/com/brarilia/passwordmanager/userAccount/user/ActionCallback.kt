package com.brarilia.passwordmanager.userAccount.user

/** Outcome of an account action: onSuccess when it succeeded, onError when it failed. */
interface ActionCallback {
    fun onError()
    fun onSuccess()
}
