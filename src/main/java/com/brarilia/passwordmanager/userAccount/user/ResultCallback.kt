package com.brarilia.passwordmanager.userAccount.user

/** Outcome of a check such as verifyPin. */
interface ResultCallback {
    fun onSuccess()
    fun onError(t: Throwable)
}
