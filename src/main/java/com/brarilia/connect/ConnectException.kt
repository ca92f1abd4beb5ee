/*
 * Open exception that wraps a caught throwable as its cause.
 */
package com.brarilia.connect

open class ConnectException(cause: Throwable) : Exception(cause)
