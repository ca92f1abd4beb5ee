/*
 * Success check for storage usage replies, comparing both codes while ignoring case.
 */
package com.brarilia.passwordmanager.backend.models

fun StorageUsageResponse.isSuccessful() = successCode.equals("successful", true) && this.status.equals("ok", true)
