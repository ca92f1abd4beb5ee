/*
 * Top-level Gson model wrapping a list of per-domain breach groups, empty by default.
 */
package app.breach3

import com.brarilia.common.GSONModel
import com.google.gson.annotations.SerializedName

class BreachResponse : GSONModel {
    @SerializedName("domains")
    val domains: ArrayList<DomainBreaches> = ArrayList()
}
