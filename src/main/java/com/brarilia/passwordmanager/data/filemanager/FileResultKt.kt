/*
 * Extension helpers for querying a FileResult without matching on its subtypes.
 */
package com.brarilia.passwordmanager.data.filemanager

fun FileResult<*>.hasData(): Boolean = this is FileResult.Success<*> && data != null

/**
 * Success gives an empty string; a Failure without error gives null.
 */
fun FileResult<*>.errorMessageOrEmpty(): String? = if (this is FileResult.Failure) error else ""
