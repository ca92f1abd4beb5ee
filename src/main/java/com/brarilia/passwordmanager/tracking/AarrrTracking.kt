/*
 * Sends app events to ConnectClient, each a category and name plus a JSON property set. Every
 * tracker starts from buildBaseProperties and adds its own keys inside a try that swallows
 * JSONException, so a failed put still sends the keys already added. It then hands off to
 * trackEvent, which reparses the org.json text into a Gson JsonObject and discards the callback
 * result.
 */
package com.brarilia.passwordmanager.tracking

import com.brarilia.connect.ConnectClient
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.utils.LockUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.json.JSONException
import org.json.JSONObject

object AarrrTracking {

  val TAG: String = AarrrTracking::class.java.simpleName

  fun trackCredentialsUsed(context: Tracking.OccurrenceContext, action: Tracking.CredentialsUsedActions) {
    val props = buildBaseProperties()
    try {
      props.put("Context", context.value)
      props.put("Action", action.value)
    } catch (e: JSONException) {

    }

    trackEvent("FeatureUsed", "CredentialsUsed", props)

  }

  fun trackCredentialsEdited(
      generatedPassword: Boolean
  ) {
    val props = buildBaseProperties()
    try {
      props.put("generatedPassword", generatedPassword)
      props.put("Context", Tracking.OccurrenceContext.PWM.value)
    } catch (e: JSONException) {
    }

    trackEvent("FeatureUsed", "CredentialsEdited", props)
  }

  fun trackCredentialsSaved(
      context: Tracking.OccurrenceContext,
      generatedPassword: Boolean) {

    val props = buildBaseProperties()
    try {
      props.put("Context", context.value)
      props.put("generatedPassword", generatedPassword)
    } catch (e: JSONException) {

    }

    trackEvent("FeatureUsed", "CredentialsSaved", props)
  }

  fun trackHeartbeat() {
    val props = buildBaseProperties()
    try {
      val isLoggedIn = AppPreferences.isSetupComplete(PManagerApplication.instance)
      props.put("isLoggedIn", isLoggedIn)
      // isUnlocked is true whenever setup is incomplete: isLoggedIn false gives isUnlocked true
      // without checking the lock. Only a set-up app reports the LockUtils state.
      props.put("isUnlocked", !isLoggedIn || !LockUtils.isLocked())
    } catch (e: JSONException) {
    }

    trackEvent("Heartbeat", "Heartbeat", props)
  }

  fun trackAppOpen() {
    val props = buildBaseProperties()
    try {
      val isLoggedIn = AppPreferences.isSetupComplete(PManagerApplication.instance)
      props.put("isLoggedIn", isLoggedIn)
      // Same properties as trackHeartbeat; only the category and event name differ.
      props.put("isUnlocked", !isLoggedIn || !LockUtils.isLocked())
    } catch (e: JSONException) {

    }
    trackEvent("AppOpen", "AppOpen", props)
  }

  fun trackNoteCreated() {
    val props = buildBaseProperties()
    trackEvent("FeatureUsed", "NoteCreated", props)
  }

  fun trackNoteEdited() {
    val props = buildBaseProperties()
    trackEvent("FeatureUsed", "NoteEdited", props)
  }

  fun trackCardEdited() {
    val props = buildBaseProperties()
    trackEvent("FeatureUsed", "CardEdited", props)
  }

  fun trackCardUsed() {
    val props = buildBaseProperties()
    trackEvent("FeatureUsed", "CardUsed", props)
  }

  fun buildBaseProperties(): JSONObject {
    val props = JSONObject()
    try {
      props.put("Platform", "Android")
      // isUnregistered is the negation of the setup flag, so in heartbeat and app-open events it
      // is always the opposite of isLoggedIn.
      props.put("isUnregistered", !AppPreferences.isSetupComplete(PManagerApplication.instance))
    } catch (e: JSONException) {

    }
    return props
  }

  fun trackEvent(category: String, eventName: String, props: JSONObject) {

    // Serialising and reparsing bridges org.json to Gson. The empty lambda means the call's
    // outcome is not observed here.
    ConnectClient.createAppEvent(category, eventName, JsonParser.parseString(props.toString()) as? JsonObject) { }
  }
}
