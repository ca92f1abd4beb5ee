/*
 * Shares one Gson JsonParser, built lazily on first access, under the Java class name
 * EncryptedObjectKt.
 */
@file:JvmName("EncryptedObjectKt")

package com.brarilia.passwordmanager.models.abstractModels

import com.google.gson.JsonParser

val jsonParser by lazy { JsonParser() }
