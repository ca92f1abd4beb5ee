/*
 * Single-resource document whose data and meta are built in place through receiver lambdas.
 */
package api.model

import com.google.gson.annotations.SerializedName

open class ResourceDocument<T : BaseAttributes>(
    @Transient val resourceClass: Class<T>,
    @SerializedName("data") var data: Resource<T>? = null,
    @SerializedName("meta") var meta: Meta? = null
) {

    /**
     * Creates a fresh Resource from resourceClass, runs setup on it, then replaces any existing
     * data.
     */
    fun configureData(setup: Resource<T>.() -> Unit): Resource<T> {
        val resource = Resource(resourceClass)
        resource.setup()
        data = resource
        return resource
    }

    fun configureMeta(setup: Meta.() -> Unit): Meta {
        val newMeta = Meta()
        newMeta.setup()
        meta = newMeta
        return newMeta
    }

    /**
     * Returns an empty string when data is null.
     */
    override fun toString(): String {
        return this.data?.toString() ?: ""
    }
}
