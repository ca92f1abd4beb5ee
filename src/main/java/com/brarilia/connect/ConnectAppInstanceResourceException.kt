/*
 * ConnectException subtype toConnectException returns for AppInstanceDocument and its array
 * document.
 */
package com.brarilia.connect

class ConnectAppInstanceResourceException(cause: Throwable): ConnectException(cause)
