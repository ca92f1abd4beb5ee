/*
 * ConnectException subtype toConnectException returns for transaction serializer and deserializer.
 */
package com.brarilia.connect

class ConnectTransactionResourceException(cause: Throwable): ConnectException(cause)
