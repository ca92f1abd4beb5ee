package com.brarilia.passwordmanager.data.filemanager

/**
 * A sealed class representing the result of a file operation.
 *
 * It encapsulates either a successful result containing data of type [T],
 * or a failure containing an error message and an optional error code.
 *
 * @param T The type of the result data returned on success.
 */
sealed class FileResult<out T>{
    /**
     * data may itself be null when T is nullable.
     */
    data class Success<out T>(val data: T): FileResult<T>()
    data class Failure(
        val code: Int? = null,
        val error: String? = null
    ) :  FileResult<Nothing>() {
        /**
         * Prints as "Error(...)" rather than the data-class default "Failure(...)".
         */
        override fun toString(): String = "Error(code=$code, error=$error)"
    }
}
