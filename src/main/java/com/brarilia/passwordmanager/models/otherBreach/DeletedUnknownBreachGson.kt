/*
 * Shares one Gson instance, created lazily on first use, between callers.
 */
package com.brarilia.passwordmanager.models.otherBreach

val deletedUnknownBreachGson by lazy { com.google.gson.Gson() }
