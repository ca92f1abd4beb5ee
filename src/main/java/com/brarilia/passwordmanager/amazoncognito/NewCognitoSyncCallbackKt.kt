/*
 * Suspends until the Cognito dataset sync finishes, then returns its record map or the sync error.
 */
@file:JvmName("NewCognitoSyncCallbackKt")

package com.brarilia.passwordmanager.amazoncognito

import com.amazonaws.mobileconnectors.cognito.Dataset
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun Dataset.synchronizeAll(): Result<Map<String, String>> {
    return suspendCancellableCoroutine { continuation ->
        this.synchronize(NewCognitoSyncCallback(continuation))
    }
}
