/*
 * ConnectException subtype toConnectException returns for device attribute serializer and
 * deserializer.
 */
package com.brarilia.connect

class ConnectDeviceResourceException(cause: Throwable): ConnectException(cause)
