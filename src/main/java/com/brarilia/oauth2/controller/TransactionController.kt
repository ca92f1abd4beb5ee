/*
 * Sends a transaction creation request authorized with a bearer token, building the JSON:API body
 * from a TransactionDataHolder and an optional dcid.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import app.identity.JsonApiGenerator
import app.identity.OAuthHelper
import com.brarilia.oauth2.model.TransactionDataHolder
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import network.NetworkManager

class TransactionController {

    private val tag = "TransactionsController"

    fun fetchTransactions(token: String, dcid: String?, dataHolder: OAuthDataHolder,
                          transactionDataHolder: TransactionDataHolder,
                          networkResultListener: NetworkResultListener) {
        // An empty token fails fast with IllegalStateException; otherwise the listener is handed
        // to NetworkManager as it is, so success and error handling stay entirely with the caller.
        if (TextUtils.isEmpty(token)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }
        val oauthToken = OAuthHelper.bearerToken(token)
        val jsonApi = JsonApiGenerator.buildTransactionJson(dcid, transactionDataHolder)
        NetworkManager.createTransaction(oauthToken, jsonApi, networkResultListener)
    }
}
