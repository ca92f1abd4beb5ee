/*
 * Shares one Gson instance, created lazily on first use, between callers.
 */
package com.brarilia.passwordmanager.models.passwordBreachModels

val passwordBreachesGson by lazy { com.google.gson.Gson() }
