/*
 * Holds a saved login's fields as strings, with SerializedName giving the snake_case JSON keys for
 * the favourite flag and the host and URL fields.
 */
package app.account

import app.model.BaseModel
import app.model.JsonStringParser
import com.brarilia.common.GSONModel
import com.google.gson.annotations.SerializedName

class LoginEntry : BaseModel(), GSONModel {
    companion object : JsonStringParser()

    var domain = ""
    var email = ""
    @SerializedName("is_favorite")
    var isFavorite = ""
    var label = ""
    var password = ""
    var username = ""

    @SerializedName("form_host")
    private var formHost = ""

    @SerializedName("login_url")
    private var loginUrl = ""

    @SerializedName("page_host")
    private var pageHost = ""

    private var protocol = ""

    /**
     * Writes the one argument into all ten fields, private ones included; setAllFields("x") leaves
     * domain, isFavorite and protocol all "x".
     */
    fun setAllFields(timestamp: String) {
        domain = timestamp
        email = timestamp
        isFavorite = timestamp
        label = timestamp
        password = timestamp
        username = timestamp
        formHost = timestamp
        loginUrl = timestamp
        pageHost = timestamp
        protocol = timestamp
    }
}
