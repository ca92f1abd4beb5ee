/*
 * Shares one Gson JsonParser, created lazily when jsonParser is first read.
 */
package com.brarilia.passwordmanager.data.models.abstractModels

import com.google.gson.JsonParser

internal val jsonParserLazy: Lazy<JsonParser> = lazy { JsonParser() }

val jsonParser: JsonParser
    get() = jsonParserLazy.value
