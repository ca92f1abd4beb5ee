package com.brarilia.connect

/**
 * Adapter class. Builds the HTTP Basic Auth Token from partner ID, client ID and client secret
 * and returns this value.
 */
 object BasicTokenLookup : Function0<String> {
    /**
     * Rebuilt on every call from the current partner ID, client ID and secret.
     */
    override fun invoke() = ConnectClient.buildBasicAuthHeader(ConnectClient.partnerId,ConnectClient.clientId,ConnectClient.clientSecret)
}
