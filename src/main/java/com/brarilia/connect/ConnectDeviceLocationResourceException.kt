/*
 * ConnectException subtype toConnectException returns for device location serializer and
 * deserializer.
 */
package com.brarilia.connect

class ConnectDeviceLocationResourceException(cause: Throwable): ConnectException(cause)
