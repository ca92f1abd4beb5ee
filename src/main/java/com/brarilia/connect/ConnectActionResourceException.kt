/*
 * ConnectException subtype that toConnectException returns for the two action attribute types.
 */
package com.brarilia.connect

class ConnectActionResourceException(cause: Throwable): ConnectException(cause)
