/*
 * Parses a JSON string on construction and keeps only data.id; bad JSON or a missing data object
 * or id makes the constructor throw JSONException.
 */
package com.brarilia.oauth2.model

import com.brarilia.common.GSONModel
import org.json.JSONObject

class DeviceProfile(json: String) : GSONModel {

    val TAG = "DeviceProfile"

    val id: String

    init {
        val jsonObject = JSONObject(json)
        val jsonDataObject = jsonObject.getJSONObject("data")
        id = jsonDataObject.getString("id")
    }
}
