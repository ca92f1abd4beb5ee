package com.brarilia.connect

/**
 * Adapter class. Retrieves the version of the app from the app context and returns this value.
 */
 object AppVersionLookup : Function0<String?> {
    /**
     * Evaluated on every call, so the result may be null.
     */
    override fun invoke() = ConnectClient.appContext.appVersion()
}
