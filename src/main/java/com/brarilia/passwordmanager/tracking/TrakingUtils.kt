/*
 * Top-level helpers that route EventData through the shared AnalyticsTracker, either bare or with
 * a property map copied into a JSONObject, plus a mapping from record type to a section name.
 * logEvent and logEventWithProperties drop null values and then defer to trackEvent.
 */
package com.brarilia.passwordmanager.tracking

import analytics.AnalyticsTracker
import analytics.EventData
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.utils.ExtensionUtils
import org.json.JSONObject

fun parentTypeToName(parentType: RecordType): String {
  return when(parentType) {
    RecordType.ACCOUNT -> "Passwords"
    RecordType.NOTE -> "Notes"
    RecordType.CARD -> "Cards"
    else -> ""
  }
}

fun trackEvent(event: EventData, params: Map<String, Any>? = null) {
  // A non-null but empty map still takes this branch and sends an empty property object through
  // trackWithProperties.
  if (params != null) {
    ExtensionUtils.invokeSafely(JSONObject()) { props ->
      for ((key, value) in params) {
        props.put(key, value)
      }
      AnalyticsTracker.getInstance().trackWithProperties(event, props)
    }
  } else {
    AnalyticsTracker.getInstance().track(event)
  }
}

/**
 * trackEvent for parameters that may hold nulls: null values are left out.
 */
fun logEvent(event: EventData, params: Map<String, Any?>? = null) {
  trackEvent(event, params?.filterValues { it != null }?.mapValues { it.value!! })
}

fun logEventWithProperties(event: EventData, properties: Map<String, Any?>) = logEvent(event, properties)
