package app.breach.hibp

import com.google.gson.annotations.SerializedName

/**
 * One breach as the breach service lists it (breaches by domain and by user name).
 */
class HibpBreach {
    @SerializedName("Name")
    var id: String = ""

    @SerializedName("Domain")
    var domain: String = ""

    @SerializedName("BreachDate")
    var breachDate: String? = null

    @SerializedName("Description")
    var description: String? = null

    val date: String?
        get() = breachDate
}
