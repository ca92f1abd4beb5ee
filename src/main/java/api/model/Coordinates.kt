/*
 * A point as latitude and longitude plus an optional address, bound to JSON by Gson.
 */
package api.model

import com.google.gson.annotations.SerializedName

/**
 * The fields are private, so only Gson reflection and the generated data-class methods read them.
 */
data class Coordinates(

        @SerializedName(value = "latitude")
        private var latitude: Double = 0.0,

        @SerializedName(value = "longitude")
        private var longitude: Double = 0.0,

        @SerializedName(value = "address")
        private var address: String? = null

)
