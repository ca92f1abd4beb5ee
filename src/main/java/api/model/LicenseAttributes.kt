/*
 * Holds the license attribute block that Gson reads from JSON under the @SerializedName keys.
 * Every field is a val, so an instance cannot change after construction and its hash stays fixed.
 * equals and hashCode cover all ten fields in declaration order.
 */
package api.model

import com.google.gson.annotations.SerializedName

/**
 * With defaults throughout, a no-argument instance has devicesLimit 0, isBetaOtc and expired
 * false, and every other field null.
 */
class LicenseAttributes(
        @SerializedName("type")
        private val type: String? = null,
        @SerializedName("devices_limit")
        private val devicesLimit: Int = 0,
        @SerializedName("runtime")
        private val runtime: Int? = null,
        @SerializedName("runtime_unit")
        private val runtimeUnit: String? = null,
        @SerializedName("expiration_date")
        private val expirationDate: String? = null,
        @SerializedName("subscription")
        private val subscription: Int? = null,
        @SerializedName("subscription_type")
        private val subscriptionType: String? = null,
        @SerializedName("is_beta_otc")
        private val isBetaOtc: Boolean? = false,
        @SerializedName("renewal_link")
        private val renewalLink: String? = null,
        @SerializedName("expired")
        private val expired: Boolean? = false
) : BaseAttributes() {

    /**
     * The identity check returns early for the same reference, and the type check rejects null and
     * other types before the fields are compared one by one with null-aware ==.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LicenseAttributes) return false

        if (type != other.type) return false
        if (devicesLimit != other.devicesLimit) return false
        if (runtime != other.runtime) return false
        if (runtimeUnit != other.runtimeUnit) return false
        if (expirationDate != other.expirationDate) return false
        if (subscription != other.subscription) return false
        if (subscriptionType != other.subscriptionType) return false
        if (isBetaOtc != other.isBetaOtc) return false
        if (renewalLink != other.renewalLink) return false
        if (expired != other.expired) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        // devicesLimit is a non-null Int whose hash is its own value, so it is added directly
        // without a null fallback.
        result = 31 * result + devicesLimit
        result = 31 * result + (runtime?.hashCode() ?: 0)
        result = 31 * result + (runtimeUnit?.hashCode() ?: 0)
        result = 31 * result + (expirationDate?.hashCode() ?: 0)
        result = 31 * result + (subscription?.hashCode() ?: 0)
        result = 31 * result + (subscriptionType?.hashCode() ?: 0)
        result = 31 * result + (isBetaOtc?.hashCode() ?: 0)
        result = 31 * result + (renewalLink?.hashCode() ?: 0)
        // For an all-default instance, the result stays 0 through subscriptionType and becomes
        // 1237 at isBetaOtc (false's hash). It is then 38347 after the null renewalLink, and
        // 31·38347+1237 = 1189994 after expired.
        result = 31 * result + (expired?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints all ten fields in declaration order, with null for unset ones.
     */
    override fun toString(): String {
        return "LicenseAttributes(type=$type, devicesLimit=$devicesLimit, runtime=$runtime, runtimeUnit=$runtimeUnit, expirationDate=$expirationDate, subscription=$subscription, subscriptionType=$subscriptionType, isBetaOtc=$isBetaOtc, renewalLink=$renewalLink, expired=$expired)"
    }
}
