/*
 * Persists a single OAuthToken as JSON in an app-private file and keeps an in-memory copy. load
 * prefers the cached copy and reads the file only while the cache is empty. save stamps the token,
 * updates the cache and then overwrites the file. clear empties the cache before deleting the
 * file.
 */
package com.brarilia.connect

import android.content.Context
import api.model.OAuthToken
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

/**
 * Token persistence strategy used by the [ConnectClient].
 */
internal class TokenPersist(appContext: Context) : TokenStore {

    /**
     * Once set, this cache is returned by load without rereading the file, so file changes made
     * elsewhere are not seen.
     */
    private var token: OAuthToken? = null
    private val context = appContext
    private val storageName = "token"
    private val gson = Gson()

    override fun hasValue(): Boolean {
        // Calling this can read the file and fill the cache as a side effect.
        return load(null) !== null
    }

    override fun clear(): Boolean {
        // Resetting first means a failed delete still forces the next load to go back to the file.
        token = null
        return try {
            context.deleteFile(storageName)
        } catch (e: IOException) {
            ConnectClient.logger.error("DefaultTokenPersist", "error deleting file", e)
            false
        } catch (e: SecurityException) {
            ConnectClient.logger.error("DefaultTokenPersist", "error accessing file", e)
            false
        }
    }

    override fun load(nothing: OAuthToken?): OAuthToken? {
        if (this.token != null) {
            return this.token
        }

        try {
            context.openFileInput(storageName).buffered().use {
                // Reads the whole file into memory byte by byte before decoding it as UTF-8.
                val content = String(it.iterator().asSequence().toList().toByteArray(), Charsets.UTF_8)
                try {
                    // An empty file or unparseable JSON leaves token null, so load returns null.
                    if (content.isNotEmpty()) {
                        token = gson.fromJson(content, OAuthToken::class.java)
                    }
                } catch (e: JsonSyntaxException) {
                    ConnectClient.logger.error("DefaultTokenPersist", "error parsing stored value", e)
                }
            }
        } catch (e: FileNotFoundException) {
            // A missing file means nothing has been saved yet.
            return null
        }

        return token
    }

    override fun save(value: OAuthToken) {
        // Mutates the caller's object, setting date to the current time in epoch milliseconds.
        value.date = Date().time
        token = value
        // MODE_PRIVATE replaces any existing content; the cache has already been updated if
        // opening or writing throws.
        val fileOutputStream: FileOutputStream = context.openFileOutput(storageName, Context.MODE_PRIVATE)
        fileOutputStream.use {
            val content = gson.toJson(value)
            it.write(content.toByteArray())
        }
    }

}
