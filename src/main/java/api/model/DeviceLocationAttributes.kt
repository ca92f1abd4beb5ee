/*
 * Holds a device's reported location, accuracy, timestamp and location-permission flag as
 * Gson-mapped attributes, with equals and hashCode over the same four fields.
 */
package api.model

import com.google.gson.annotations.SerializedName

class DeviceLocationAttributes(
        @SerializedName("location")
        private var location: Coordinates? = null,
        @SerializedName("accuracy")
        private var accuracy: Int? = null,
        @SerializedName("timestamp")
        private var timestamp: String? = null,
        @SerializedName("location_permissions")
        private var locationPermissions: Boolean = true

) : BaseAttributes() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceLocationAttributes) return false

        // Whether two locations match depends on Coordinates' own equals.
        if (location != other.location) return false
        if (accuracy != other.accuracy) return false
        if (timestamp != other.timestamp) return false
        if (locationPermissions != other.locationPermissions) return false

        return true
    }

    override fun hashCode(): Int {
        var result = location?.hashCode() ?: 0
        result = 31 * result + (accuracy?.hashCode() ?: 0)
        result = 31 * result + (timestamp?.hashCode() ?: 0)
        // locationPermissions is a non-null Boolean defaulting to true, hashed as 1 or 0. With the
        // other three fields null, the result is ((0·31+0)·31+0)·31+1 = 1.
        result = 31 * result + (if (locationPermissions) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "DeviceLocationAttributes(location=$location, accuracy=$accuracy, timestamp=$timestamp, locationPermissions=$locationPermissions)"
    }
}
