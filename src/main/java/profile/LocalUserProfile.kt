package profile

import app.security2.SettingsStore
import org.json.JSONObject

/**
 * The signed-in user's name and e-mail, saved to SettingsStore in the JSON shape that
 * com.brarilia.oauth2.model.UserProfile(json) reads back.
 */
class LocalUserProfile {
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null

    fun save() {
        val attributes = JSONObject()
            .put("email", email.orEmpty())
            .put("first_name", firstName.orEmpty())
            .put("last_name", lastName.orEmpty())
        SettingsStore.setUserProfile(JSONObject().put("data", JSONObject().put("id", "").put("attributes", attributes)).toString())
    }
}
