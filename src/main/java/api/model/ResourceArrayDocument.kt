/*
 * List-of-resources document with optional meta.
 */
package api.model

import com.google.gson.annotations.SerializedName

open class ResourceArrayDocument<T : BaseAttributes>(
    @Transient val resourceClass: Class<T>,
    @SerializedName("data") var data: MutableList<Resource<T>> = mutableListOf(),
    @SerializedName("meta") var meta: Meta? = null
) {
    /**
     * Joins each resource's toString with commas; an empty list yields an empty string.
     */
    override fun toString(): String {
        return this.data.joinToString()
    }
}
