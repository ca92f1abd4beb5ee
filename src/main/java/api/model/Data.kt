/*
 * Models one resource record for Gson, with an attributes payload whose type is set by a runtime
 * class token. The token is transient, so Gson skips it. The other fields map to the
 * relationships, attributes, type and id keys. The attributes and relationships objects are built
 * through setup lambdas.
 */
package api.model

import com.google.gson.annotations.SerializedName
import java.io.InvalidClassException

data class Resource<T : BaseAttributes>(
    @Transient
    @JvmField
    val clazz: Class<T>,
    @SerializedName("relationships")
    private var relationships: Relationships? = null,
    @SerializedName("attributes")
    var attributes: T? = null,
    @SerializedName("type")
    private var type: String? = null,
    @SerializedName("id")
    val id: String? = null
) {

    @Suppress("UNCHECKED_CAST")
    fun applyAttributes(setup: T.() -> Unit): T {
        // Each call starts from a fresh default instance, so earlier attributes are replaced, not
        // edited. The cast holds because newAttributes builds the class that clazz names.
        val created = newAttributes() as T
        created.setup()
        attributes = created
        return created
    }

    fun newAttributes(): BaseAttributes {
        // This matches the exact class only, so a subclass or an unlisted attributes type throws
        // InvalidClassException.
        return when (clazz) {
            UserAttributes::class.java -> {
                UserAttributes()
            }
            DeviceAttributes::class.java -> {
                DeviceAttributes()
            }
            AppInstanceAttributes::class.java -> {
                AppInstanceAttributes()
            }
            ActionAttributes::class.java -> {
                ActionAttributes()
            }
            TransactionAttributes::class.java -> {
                TransactionAttributes()
            }
            AppEventAttributes::class.java -> {
                AppEventAttributes()
            }
            DeviceLocationAttributes::class.java -> {
                DeviceLocationAttributes()
            }
            DeploymentUrlAttributes::class.java -> {
                DeploymentUrlAttributes()
            }
            else -> throw InvalidClassException("Can't find constructor for the specified type of attributes ")
        }
    }

    /**
     * Each call replaces any earlier relationships with a newly configured object.
     */
    fun configureRelationships(setup: Relationships.() -> Unit): Relationships {
        val r = Relationships()
        r.setup()
        relationships = r
        return r
    }
}
