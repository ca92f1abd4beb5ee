package com.brarilia.passwordmanager.data.filemanager

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends the current coroutine until the given [TransferObserver] completes the transfer.
 *
 * This function converts the callback-based transfer process into a suspend function
 * by listening to transfer state changes.
 *
 * @param observer The observer tracking the S3 transfer.
 * @param file The file associated with the transfer.
 * @param operation A human-readable label for the operation (e.g., "upload", "download").
 * @return A [FileResult] indicating success or failure.
 */
suspend fun awaitTransfer(
    observer: TransferObserver,
    file: File,
    operation: String
): FileResult<File> = suspendCancellableCoroutine { continuation ->
    observer.setTransferListener(object : TransferListener {
        override fun onStateChanged(id: Int, state: TransferState?) {
            // Other states are ignored; errors arrive through onError, cancellation as a state.
            if (state == TransferState.COMPLETED) {
                // The listener is removed before resuming, so no later callback resumes the
                // continuation a second time, which would throw.
                observer.cleanTransferListener()
                continuation.resume(FileResult.Success(file))
            } else if (state == TransferState.CANCELED) {
                observer.cleanTransferListener()
                continuation.resume(FileResult.Failure(error = "$operation cancelled"))
            }
        }

        override fun onError(id: Int, ex: Exception?) {
            observer.cleanTransferListener()
            // A null exception gives a Failure whose error is null.
            continuation.resume(FileResult.Failure(error = ex?.localizedMessage))
        }

        // Progress is not reported.
        override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}
    })
    continuation.invokeOnCancellation { observer.cleanTransferListener() }
}
