package deviceid

import com.google.gson.annotations.SerializedName

/** Body of PUT devices/{serverDeviceId}: the device's current hardware id. */
data class DeviceIdRequestBody(@SerializedName("hardware_id") val hardwareId: String)

/** The server's answer: the device id it now has for this device. */
data class DeviceIdResponse(@SerializedName("id") val deviceId: String)
