/*
 * Returns the pin strings that RemoteConfigManager holds for the build flavor; each flavor branch
 * reads the same getServerPinsDebug set.
 */
package com.brarilia.passwordmanager.backend

import com.brarilia.passwordmanager.BuildConfig
import com.brarilia.passwordmanager.RemoteConfigManager

object EnvironmentPinsProvider {

    @JvmStatic
    fun getEnvironmentPins(): Array<String> {
        val remoteConfigManager = RemoteConfigManager.getInstance()

        return when (BuildConfig.FLAVOR) {
            "prod" -> remoteConfigManager.getServerPinsDebug().getPins()
            "acc" -> return remoteConfigManager.getServerPinsDebug().getPins()
            else -> remoteConfigManager.getServerPinsDebug().getPins()
        }
    }
}
