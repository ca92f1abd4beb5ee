/*
 * ConnectException subtype toConnectException returns for LicenseAttributesSerializer and
 * ValidationAdapter.
 */
package com.brarilia.connect

class ConnectLicenseResourceException(cause: Throwable): ConnectException(cause)
