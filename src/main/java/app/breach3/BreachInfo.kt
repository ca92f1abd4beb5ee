/*
 * Holds the nested description of a breach as Gson fills it from JSON: two links, a text and a
 * title, with setters kept private.
 */
package app.breach3

import com.brarilia.common.GSONModel
import com.google.gson.annotations.SerializedName

class BreachInfo : GSONModel {
    @SerializedName("link_brarilia")
    var brariliaLink: String? = null
        private set

    @SerializedName("description")
    var description: String? = null
        private set

    @SerializedName("link_original")
    var originalLink: String? = null
        private set

    @SerializedName("title")
    private var title: String? = null
}
