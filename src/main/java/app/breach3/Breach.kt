/*
 * Holds one breach record as Gson reads it: a date string, a nested BreachInfo, a severity and an
 * id.
 */
package app.breach3

import com.brarilia.common.GSONModel
import com.google.gson.annotations.SerializedName

class Breach : GSONModel {
    @SerializedName("date")
    var date: String? = null
        private set

    @SerializedName("description")
    var description: BreachInfo? = null
        private set

    @SerializedName("severity")
    private var severity: Int = 0

    @SerializedName("id")
    val id: String = ""
}
