/*
 * ConnectException subtype that toConnectException returns for AppEventDocument.
 */
package com.brarilia.connect

class ConnectAppEventResourceException(cause: Throwable) : ConnectException(cause)
