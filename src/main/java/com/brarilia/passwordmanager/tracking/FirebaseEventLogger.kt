/*
 * Logs two Firebase Analytics events, each with a bundle whose only entry is the build's version
 * code under a shared key. The event names and the key are @JvmField members of an object, so Java
 * callers read them as static fields.
 */
package com.brarilia.passwordmanager.tracking

import android.content.Context
import android.os.Bundle
import com.brarilia.passwordmanager.BuildConfig
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseEventLogger {
  @JvmField val GET_PRO_BUY_CLICKED: String = "get_pro_buy_clicked"
  @JvmField val DATA_STORAGE_EXCEPTION: String = "data_storage_exception"
  @JvmField val VERSION_CODE: String = "version_code"

  /**
   * Both events report the build's version code.
   */
  fun logGetProBuyClicked(context: Context) {
    val bundle = Bundle().apply {
      putInt(
          /* key = */ VERSION_CODE,
          /* value = */ BuildConfig.VERSION_CODE
      )
    }
    // The FirebaseAnalytics instance is looked up with the passed context on each call rather than
    // cached.
    FirebaseAnalytics
        .getInstance(context)
        .logEvent(GET_PRO_BUY_CLICKED, bundle)
  }

  fun logDataStorageException(context: Context) {
    val bundle = Bundle().apply {
      putInt(
          /* key = */ VERSION_CODE,
          /* value = */ BuildConfig.VERSION_CODE
      )
    }
    FirebaseAnalytics
        .getInstance(context)
        .logEvent(DATA_STORAGE_EXCEPTION, bundle)
  }
}
