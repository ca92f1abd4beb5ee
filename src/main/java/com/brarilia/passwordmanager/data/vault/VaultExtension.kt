package com.brarilia.passwordmanager.data.vault

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import com.lanretro.vault.Result
import com.lanretro.vault.VaultManager
import com.lanretro.vault.VaultSyncError
import com.lanretro.vault.VaultSyncWatcher
import com.lanretro.vault.data.IdscObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Completes when all vault items were successfully added to the vault or if an exception occurred.
 */
suspend fun VaultManager.addMultipleVaultItemsSync(items: List<IdscObject>): Boolean {
    // Resumes with true on the first completed up-sync and throws on the first failed one. All
    // other statuses are ignored.
    return suspendCancellableCoroutine { continuation ->
        val syncListener = object : VaultSyncWatcher.Listener {
            override fun onSyncEvent(
                vaultStatusEnum: VaultSyncWatcher.VaultStatusEnum, vaultSyncError: VaultSyncError?,
            ) {
                when (vaultStatusEnum) {
                    VaultSyncWatcher.VaultStatusEnum.COMPLETED_UP_SYNC -> {
                        if (continuation.isActive) {
                            // The listener is removed before resuming, so later sync events cannot
                            // try to resume a second time.
                            VaultSyncWatcher.removeSyncListener(this)
                            continuation.resume(true)
                        } else {
                            // Nothing to do here! The continuation was probably cancelled
                        }
                    }
                    VaultSyncWatcher.VaultStatusEnum.FAILED_UP_SYNC -> {
                        if (continuation.isActive) {
                            VaultSyncWatcher.removeSyncListener(this)
                            // vaultSyncError is thrown when present; otherwise an
                            // IllegalStateException with no cause is thrown.
                            val exception = vaultSyncError ?: IllegalStateException(vaultSyncError)
                            continuation.resumeWithException(exception)
                        } else {
                            // Nothing else to do here! The continuation was probably cancelled
                        }
                    }
                    else -> {
                        // Ignore other messages
                    }
                }
            }
        }

        // Queue the items to be added in the vault
        VaultSyncWatcher.addSyncListener(syncListener)
        // The listener is registered before the items are queued, so a sync event raised during
        // this call is not missed.
        this.addMultipleVaultItems(items)

        // Cancellation only unregisters the listener; items already queued are not withdrawn.
        continuation.invokeOnCancellation {
            VaultSyncWatcher.removeSyncListener(syncListener)
        }
    }
}

/**
 * Returns the payload of the [Result] in case no exception was thrown. Think of it as a Kotlin like
 * way the Java's Optional class.
 */
fun <T> Result<T>.unwrapResult(): T? {
    // Any exception yields null, which cannot be told apart from a successful null payload.
    if (exception == null) {
        return result
    }

    return null
}

/**
 * Waits for the work being run by the [LiveData] to finish.
 *
 * @return the [WorkInfo.State] of the last [WorkInfo] state emitted by the [LiveData] when the
 * work has [WorkInfo.State.SUCCEEDED], [WorkInfo.State.FAILED] or [WorkInfo.State.CANCELLED] to report.
 */
suspend fun LiveData<WorkInfo>.awaitWorkState(lifecycleOwner: AppCompatActivity): WorkInfo.State {
    return suspendCancellableCoroutine { continuation ->
        val observer = object : Observer<WorkInfo> {
            override fun onChanged(workInfo: WorkInfo?) {
                // Only SUCCEEDED, FAILED and CANCELLED resume the caller. A null WorkInfo and every
                // other state are ignored.
                val state = workInfo?.state ?: return
                if (state == WorkInfo.State.SUCCEEDED || state == WorkInfo.State.FAILED ||
                    state == WorkInfo.State.CANCELLED
                ) {
                    (this@awaitWorkState).removeObserver(this)
                    if (continuation.isActive) {
                        continuation.resume(state)
                    }
                }
            }
        }

        // Observation is tied to lifecycleOwner, so updates stop once it is destroyed.
        observe(lifecycleOwner, observer)

        continuation.invokeOnCancellation {
            this.removeObserver(observer)
        }
    }
}
