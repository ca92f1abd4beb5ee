/*
 * Holds one saved snapshot of an account's email, username and password, plus the account id and
 * timestamps, and moves it to and from a JSON object whose three credential fields are encrypted.
 * parse builds an instance from stored encrypted JSON and keeps that JSON text. toEncryptedJson
 * later reuses that text as its base, so fields it does not overwrite, such as pushed, carry
 * through. The secondary constructor wraps a live Account as the current entry instead of a stored
 * one. Fields marked transient stay out of the Gson output.
 */
package com.brarilia.passwordmanager.models.accountModels

import com.brarilia.common.GSONModel
import com.google.gson.Gson

import core.app.base.crypto.CryptoUtils
import core.app.base.data.account.Account
import core.app.base.data.factory.ModelFactory
import core.app.base.util.Clock
import core.app.base.util.Util
import core.app.base.util.list.ListItem
import core.app.base.view.model.Displayable

import org.json.JSONObject

class AccountHistory(
        password: String = "",
        username: String = "",
        email: String = "",
        accountId: String = "",
        createdAt: String = Clock.now(),
        id: String = Util.generateUniqueId()
) : GSONModel, ListItem, Displayable {

        // Only written out by Gson
        private var pushed: Int = 0
        private var id: String = id
        private var createdAt: String = createdAt
        /**
         * This starts equal to createdAt, and only setModifiedAt changes it afterwards.
         */
        private var modifiedAt: String = createdAt
        private var aid: String = accountId
        private var email: String = email
        private var username: String = username
        private var password: String = password
        @Transient
        private var jsonString: String = ""
        @delegate:Transient
        private val gson by lazy { Gson() }
        @Transient
        private var current: Boolean = false

        /**
         * Builds the entry for the live account: createdAt, modifiedAt and aid are empty, a fresh
         * id is generated, and current sets it apart from stored history.
         */
        constructor(account: Account): this("", createdAt = "") {
                current = true
                this.username = account.getUsername()
                this.email = account.getEmail()
                this.password = account.getPassword()
        }

        override fun getNote(): String {
                return ""
        }

        override fun getTimestamp(): String {
                return createdAt
        }

        override fun getDisplayName(): String {
                return if (email.isEmpty()) username else email
        }

        fun toEncryptedJson(key: String, accountHistory: AccountHistory): JSONObject {
                // The Gson text of this object is built once and cached, so field changes made
                // after that show only for the keys overwritten below.
                if (jsonString.isEmpty()) {
                        jsonString = gson.toJson(this, AccountHistory::class.java)
                }
                val aJSON = JSONObject(jsonString)
                aJSON.put("id", id)
                // Timestamps, aid and credentials come from the accountHistory argument, while the
                // id written out and the id passed to encryption are this object's own.
                aJSON.put("createdAt", accountHistory.createdAt)
                aJSON.put("modifiedAt", accountHistory.modifiedAt)
                aJSON.put("aid", accountHistory.aid)
                // A null encryption result is stored as an empty string, so the key is still
                // present.
                aJSON.put("email", CryptoUtils.encrypt(key, id, accountHistory.email) ?: "")
                aJSON.put("username", CryptoUtils.encrypt(key, id, accountHistory.username) ?: "")
                aJSON.put("password", CryptoUtils.encrypt(key, id, accountHistory.password) ?: "")
                return aJSON
        }

        companion object : ModelFactory() {

                fun parse(key: String, id: String, eJSON: JSONObject): AccountHistory {
                        val account = AccountHistory(id = id)
                        // getString throws JSONException if any of these keys is missing, and a
                        // null decryption result below becomes an empty string.
                        account.setCreatedAt(eJSON.getString("createdAt"))
                        account.setModifiedAt(eJSON.getString("modifiedAt"))
                        account.setAid(eJSON.getString("aid"))
                        account.setEmail(CryptoUtils.decrypt(id, key, eJSON.getString("email")) ?: "")
                        account.setUsername(CryptoUtils.decrypt(id, key, eJSON.getString("username")) ?: "")
                        account.setPassword(CryptoUtils.decrypt(id, key, eJSON.getString("password")) ?: "")
                        // Keeping the encrypted source text means a later toEncryptedJson call
                        // starts from it instead of a fresh Gson dump.
                        account.setJsonString(eJSON.toString())
                        return account
                }

        }

        fun getId(): String {
                return id
        }

        fun getCreatedAt(): String {
                return createdAt
        }

        fun getAid(): String {
                return aid
        }

        fun getPassword(): String {
                return password
        }

        fun isCurrent(): Boolean {
                return current
        }

        fun setAid(aid: String) {
                this.aid = aid
        }

        fun setCreatedAt(createdAt: String) {
                this.createdAt = createdAt
        }

        fun setEmail(email: String) {
                this.email = email
        }

        fun setJsonString(jsonString: String) {
                this.jsonString = jsonString
        }

        fun setModifiedAt(modifiedAt: String) {
                this.modifiedAt = modifiedAt
        }

        fun setPassword(password: String) {
                this.password = password
        }

        fun setUsername(username: String) {
                this.username = username
        }
}
