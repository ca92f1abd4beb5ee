/*
 * Shares one Gson instance, created lazily on first use, between callers.
 */
package com.brarilia.passwordmanager.models.fileModels

val fileGson by lazy { com.google.gson.Gson() }
