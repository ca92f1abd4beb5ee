/*
 * Holds a resource's optional links to related resources, each null until set and written under
 * its JSON name, such as app-instance. Each setter replaces the whole link with a new
 * RelationshipData whose type string is fixed in that setter, so callers pass only the id.
 */
package api.model

import com.google.gson.annotations.SerializedName

data class Relationships(
    @SerializedName("partner") var partner: Relationship? = null,
    @SerializedName("app") var app: Relationship? = null,
    @SerializedName("apps") var apps: RelationshipResourceArray? = null,
    @SerializedName("user") var user: Relationship? = null,
    @SerializedName("device") var device: Relationship? = null,
    @SerializedName("app-instance") var appInstance: Relationship? = null,
    @SerializedName("activation-code") var activationCode: Relationship? = null
) {
    fun setApp(id: String) {
        this.app = Relationship(
            RelationshipData(
                "app", id
            )
        )
    }

    fun setAppInstance(id: String) {
        this.appInstance = Relationship(RelationshipData("app-instances", id))
    }

    /**
     * Takes no id: it always links the fixed partner id under type partners.
     */
    fun setPartner() {
        this.partner = Relationship(RelationshipData("partners", "example-partner"))
    }

    fun setDevice(id: String) {
        this.device = Relationship(
            RelationshipData(
                "devices",
                id
            )
        )
    }

    fun setUser(id: String) {
        this.user = Relationship(RelationshipData("user", id))
    }

}
