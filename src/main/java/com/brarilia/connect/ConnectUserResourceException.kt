/*
 * ConnectException subtype that toConnectException returns for UserResourceDescriptor.
 */
package com.brarilia.connect

class ConnectUserResourceException(cause: Throwable) : ConnectException(cause)
