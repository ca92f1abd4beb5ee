/*
 * Builds request bodies in a JSON:API-style layout: a top-level data object carrying attributes
 * and relationships, plus a meta object where the body needs one. buildTransactionJson packages a
 * purchase with its third-party token details. buildRegistrationJson describes a registration
 * linking device, app, user and optionally a license. buildDeviceJson wraps a hardware id under a
 * device id. Each call builds fresh JSONObject instances, so the functions share no state and can
 * be called in any order.
 */
package app.identity

import com.brarilia.oauth2.model.TransactionDataHolder
import org.json.JSONObject

object JsonApiGenerator {
  private val TAG: String = "JsonApiGenerator"
  /**
   * A null email leaves meta with only third_party_details. org.json's put removes the key when
   * the value is null, so any null field in transactionData is left out rather than written as
   * JSON null.
   */
  fun buildTransactionJson(email: String?, transactionData: TransactionDataHolder): JSONObject {
    // Build transaction json object
    val transaction: JSONObject = JSONObject()
    val data: JSONObject = JSONObject()
    val attributes: JSONObject = JSONObject()
    val relationships: JSONObject = JSONObject()
    val app: JSONObject = JSONObject()
    val appData: JSONObject = JSONObject()
    val meta: JSONObject = JSONObject()
    val thirdPartyDetails: JSONObject = JSONObject()

    thirdPartyDetails.put("package_name", transactionData.packageName)
    thirdPartyDetails.put("purchase_id", transactionData.purchaseSkuId)
    thirdPartyDetails.put("token", transactionData.token)
    meta.put("third_party_details", thirdPartyDetails)
    if (email != null) {
      meta.put("email", email)
    }

    // The gateway code is fixed, so every transaction body carries the same payment_gateway value
    // whatever transactionData holds.
    attributes.put("payment_gateway", "GOOG")
    attributes.put("order_id", transactionData.orderId)
    attributes.put("price", transactionData.price)
    attributes.put("currency", transactionData.currency)
    attributes.put("runtime", transactionData.runtime)

    attributes.put("subscription_type", transactionData.subscriptionType)
    attributes.put("subscription", transactionData.subscription)

    attributes.put("purchase_type", transactionData.purchaseType)
    // The app is referenced by its acronym as a resource of type "apps", nested as
    // relationships.app.data.
    appData.put("id", transactionData.appAcronym)
    appData.put("type", "apps")
    app.put("data", appData)

    relationships.put("app", app)

    data.put("attributes", attributes)
    data.put("relationships", relationships)
    data.put("type", "transactions")

    transaction.put("data", data)
    transaction.put("meta", meta)

    return transaction
  }

  /**
   * Every argument defaults to null, so callers name only what they know. The state is always
   * "active", and optional attributes are omitted when null. The user relationship is always
   * present but empty when userId is null. The app and device relationships are always built; a
   * null id makes put drop the key, leaving an empty data object.
   */
  fun buildRegistrationJson(email: String? = null, deviceId:String? = null, appId:String? = null, userId:String? = null, licenseId:String? = null, regId:String? = null, app_version:String? = null): JSONObject {
    // build meta
    val meta: JSONObject = JSONObject()
    if (email != null) {
      meta.put("email", email)
    }

    // build attributes
    val attributes: JSONObject = JSONObject()
    attributes.put("state", "active")
    if (regId != null) {
      attributes.put("reg_id", regId)
    }
    if (app_version != null) {
      attributes.put("app_version", app_version)
    }


    val relationshipsUser: JSONObject = JSONObject()
    if (userId != null) {
      val user = JSONObject()
      user.put("id", userId)
      relationshipsUser.put("data", user)
    }

    val relationshipsApp: JSONObject = JSONObject()
    val app = JSONObject()
    app.put("id", appId)
    relationshipsApp.put("data", app)

    val deviceRelationship: JSONObject = JSONObject()
    val device = JSONObject()
    device.put("id", deviceId)
    deviceRelationship.put("data", device)


    var relationshipsLicense: JSONObject? = JSONObject()
    relationshipsLicense = if (licenseId != null) {
      val license = JSONObject()
      license.put("id", licenseId)
      license.put("type", "licenses")
      relationshipsLicense?.put("data", license)

    } else {
      null
    }

    val relationships: JSONObject = JSONObject()
    relationships.put("device", deviceRelationship)
    relationships.put("app", relationshipsApp)
    relationships.put("user", relationshipsUser)
    if (licenseId != null) {
      relationships.put("license", licenseId)
    }

    val data: JSONObject = JSONObject()
    data.put("relationships", relationships)
    data.put("attributes", attributes)

    val parameters: JSONObject = JSONObject()
    parameters.put("meta", meta)
    parameters.put("data", data)

    return parameters
  }

  /**
   * Produces {"data": {"id": deviceId, "attributes": {"hardware_id": hardwareId}}}, with no type
   * field, from the id HardwareIdProvider returns.
   */
  fun buildDeviceJson(deviceId: String, hardwareId: String): JSONObject {
    // build device json
    val device: JSONObject = JSONObject()
    val data: JSONObject = JSONObject()
    val attributes: JSONObject = JSONObject()
    attributes.put("hardware_id", hardwareId)
    data.put("attributes", attributes)
    data.put("id", deviceId)
    device.put("data", data)
    return device
  }
}
