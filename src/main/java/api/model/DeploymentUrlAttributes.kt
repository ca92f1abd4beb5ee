/*
 * Attributes payload with an app id and OS, which Gson writes as appId and os.
 */
package api.model

import com.google.gson.annotations.SerializedName

data class DeploymentUrlAttributes(
    @SerializedName("appId")
    private var appId: String? = null,

    @SerializedName("os")
    private var os: String? = null
) : BaseAttributes()
