/*
 * Turns a synced key-value map into typed records. The part of each key before its first colon
 * selects a record type, and the matching parser builds the record from the JSON value using the
 * given key. Every parser except parseAccount wraps its work in runCatching and yields null on any
 * failure. parseAll then drops the nulls and the types it does not handle, so bad entries
 * disappear without notice. decodeRecords just forwards to parseAll.
 */
package com.brarilia.passwordmanager.amazoncognito

import app.account.Credential
import app.account.VaultAccount
import app.authenticator.model.AccountLink
import app.authenticator.model.Authenticator2
import app.breach.PasswordBreach
import app.vault2.VaultItem
import app.card.CardRecord
import app.json.AccountParser
import app.json.AccountRecordJson
import app.json.AuthenticatorJson
import app.json.BreachJson
import app.json.CardJson
import app.json.CredentialJson
import app.json.FileJson
import app.json.PasswordBreachParser
import app.json.NoteParser
import app.records.RecordTypeParser
import com.brarilia.passwordmanager.data.models.RecordType
import app.breach.BreachRecord
import app.breach.api.RecordInfo
import note.Note2
import org.json.JSONObject

object RecordDecoder {
    /**
     * For example, "abc:1:2" splits into three parts and "abc" is parsed, while a key with no
     * colon gives the empty type.
     */
    fun parseRecordType(key: String): RecordType {
        val split = key.split(":")
        val type = if (split.size >= 2) split[0] else ""
        return RecordTypeParser.parseRecordType(type)
    }

    fun parseAll(map: Map<String, String>, encryptionKey: String): List<RecordInfo> {
        // Keys serve only to pick the parser and are not kept; null results and unlisted types
        // fall to mapNotNull and are dropped.
        return map.mapNotNull { (key, jsonObject) ->
            when(parseRecordType(key)) {
                RecordType.ACCOUNT -> parseAccount(jsonObject, encryptionKey)
                RecordType.AUTHENTICATOR -> parseAuthenticator(jsonObject, encryptionKey)
                RecordType.ACC_TO_AUTH -> parseAccountToAuthenticator(jsonObject, encryptionKey)
                RecordType.NOTE -> parseNote(jsonObject, encryptionKey)
                RecordType.FILE -> parseFile(jsonObject, encryptionKey)
                RecordType.CARD -> parseCard(jsonObject, encryptionKey)
                RecordType.PASSWORD_BREACHES -> parsePasswordBreaches(jsonObject, encryptionKey)
                RecordType.DELETED_UNKNOWN_BREACH -> parseDeletedUnknownBreach(
                    jsonObject,
                    encryptionKey
                )
                RecordType.ACCOUNTHISTORY -> parseAccountHistory(jsonObject, encryptionKey)
                else -> null
            }
        }
    }


    /**
     * Not wrapped in runCatching, unlike the other parsers, so anything AccountParser throws
     * propagates out of parseAll.
     */
    fun parseAccount(payload: String, encryptionKey: String): VaultAccount? {
        return AccountParser.parseAccount(payload, encryptionKey)
    }

    /**
     * The payload must be a JSON object with a string "id"; if it is missing or the JSON is
     * malformed, getString or the constructor throws and the result is null.
     */
    fun parseNote(payload: String, encryptionKey: String): Note2? =
        kotlin.runCatching {
            val jsonObject = JSONObject(payload)
            val id = jsonObject.getString("id")
            NoteParser.parseNote(encryptionKey, id, jsonObject)
        }.getOrNull()

    /**
     * Follows the same rule: the id is read from the payload and handed to the type's parser with
     * the key and the parsed object.
     */
    fun parseAuthenticator(payload: String, encryptionKey: String): Authenticator2? = kotlin.runCatching {
        val jsonObject = JSONObject(payload)
        val id = jsonObject.getString("id")
        AuthenticatorJson.parseRecord(encryptionKey, id, jsonObject)
    }.getOrNull()

    fun parseAccountToAuthenticator(payload: String, encryptionKey: String): AccountLink? = kotlin.runCatching {
        val jsonObject = JSONObject(payload)
        val id = jsonObject.getString("id")
        AccountRecordJson.parseRecord(encryptionKey, id, jsonObject)
    }.getOrNull()

    fun parseAccountHistory(payload: String, encryptionKey: String): Credential? = kotlin.runCatching {
        val jsonObject = JSONObject(payload)
        val id = jsonObject.getString("id")
        CredentialJson.parseCredential(encryptionKey, id, jsonObject)
    }.getOrNull()

    fun parseFile(payload: String, encryptionKey: String): VaultItem? = kotlin.runCatching {
        val jsonObject = JSONObject(payload)
        val id = jsonObject.getString("id")
        FileJson.parseRecord(encryptionKey, id, jsonObject)
    }.getOrNull()

    /**
     * A failure in breach-entry parsing also yields null instead of throwing.
     */
    fun parsePasswordBreaches(payload: String, encryptionKey: String): PasswordBreach? = kotlin.runCatching {
        val jsonObject = JSONObject(payload)
        val id = jsonObject.getString("id")
        PasswordBreachParser.parseBreachEntry(encryptionKey, id, jsonObject)
    }.getOrNull()

    fun parseDeletedUnknownBreach(payload: String, encryptionKey: String): BreachRecord? = kotlin.runCatching {
        val jsonObject = JSONObject(payload)
        val id = jsonObject.getString("id")
        BreachJson.parseRecord(encryptionKey, id, jsonObject)
    }.getOrNull()

    /**
     * Card payloads follow the same id rule, so a missing "id" drops the card from parseAll.
     */
    fun parseCard(payload: String, encryptionKey: String): CardRecord? = kotlin.runCatching {
        val jsonObject = JSONObject(payload)
        val id = jsonObject.getString("id")
        CardJson.parseRecord(encryptionKey, id, jsonObject)
    }.getOrNull()
}

/**
 * Decodes every synced record with the user's key; undecodable records are left out.
 */
fun decodeRecords(records: Map<String, String>, encryptionKey: String): List<RecordInfo> =
    RecordDecoder.parseAll(records, encryptionKey)
