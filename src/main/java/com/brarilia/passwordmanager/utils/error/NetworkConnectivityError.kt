package com.brarilia.passwordmanager.utils.error

import java.io.IOException

/**
 * Raised when a request fails because the device has no network connection.
 */
class NetworkConnectivityError : IOException()
