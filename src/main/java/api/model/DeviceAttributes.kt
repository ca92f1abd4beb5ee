/*
 * Holds the attribute block of a device resource, which Gson maps to and from JSON through the
 * @SerializedName keys: string dates, flags and a free-form JsonObject under "others". The fields
 * are private and the class has no getters, so Gson's reflective access, equals, hashCode and
 * toString are what read them. Ten setters change a subset of the fields after construction.
 * equals and hashCode walk the same twenty-two fields in the same order, so equal objects get
 * equal hashes.
 */
package api.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can use.
 * Keys absent from the JSON therefore keep these defaults: hidden and locked false, everything
 * else null.
 */
class DeviceAttributes(
        @SerializedName("name")
        private var name: String? = null,
        @SerializedName("alias")
        private var alias: String? = null,
        @SerializedName("brand")
        private var brand: String? = null,
        @SerializedName("hardware_id")
        private var hardwareId: String? = null,
        @SerializedName("date_added")
        private var dateAdded: String? = null,
        @SerializedName("date_updated")
        private var dateUpdated: String? = null,
        @SerializedName("date_churned")
        private var dateChurned: String? = null,
        @SerializedName("state")
        private var state: String? = null,
        @SerializedName("os")
        private var os: String? = null,
        @SerializedName("others")
        private var others: JsonObject? = null,
        @SerializedName("model")
        private var model: String? = null,
        @SerializedName("country")
        private var country: String? = null,
        @SerializedName("type")
        private var type: String? = null,
        @SerializedName("hidden")
        private var hidden: Boolean? = false,
        @SerializedName("os_version")
        private var osVersion: String? = null,
        @SerializedName("download_source")
        private var downloadSource: String? = null,
        @SerializedName("agent_version")
        private var agentVersion: String? = null,
        @SerializedName("agent_language")
        private var agentLanguage: String? = null,
        @SerializedName("os_type")
        private var osType: String? = null,
        @SerializedName("locked")
        private var locked: Boolean? = false,
        @SerializedName("tracking_id")
        private var trackingId: String? = null,
        @SerializedName("last_online")
        private var lastOnline: String? = null
) : BaseAttributes() {

    // Compares only the fields declared in this class, using null-aware ==, and returns false at
    // the first mismatch. The identity check skips that work for the same reference, and the type
    // check makes null or any other type unequal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceAttributes) return false

        if (name != other.name) return false
        if (alias != other.alias) return false
        if (brand != other.brand) return false
        if (hardwareId != other.hardwareId) return false
        if (dateAdded != other.dateAdded) return false
        if (dateUpdated != other.dateUpdated) return false
        if (dateChurned != other.dateChurned) return false
        if (state != other.state) return false
        if (os != other.os) return false
        // others is a Gson JsonObject, whose equality compares its members, so two separately
        // parsed objects with the same keys and values count as equal.
        if (others != other.others) return false
        if (model != other.model) return false
        if (country != other.country) return false
        if (type != other.type) return false
        if (hidden != other.hidden) return false
        if (osVersion != other.osVersion) return false
        if (downloadSource != other.downloadSource) return false
        if (agentVersion != other.agentVersion) return false
        if (agentLanguage != other.agentLanguage) return false
        if (osType != other.osType) return false
        if (locked != other.locked) return false
        if (trackingId != other.trackingId) return false
        if (lastOnline != other.lastOnline) return false

        return true
    }

    // Each setter replaces one field in place. Because hashCode reads these fields, changing one
    // on an instance already stored as a HashMap key or HashSet member leaves it under its old
    // hash, where lookups stop finding it.
    fun setAgentLanguage(agentLanguage: String?) {
        this.agentLanguage = agentLanguage
    }

    fun setAgentVersion(agentVersion: String?) {
        this.agentVersion = agentVersion
    }

    fun setBrand(brand: String?) {
        this.brand = brand
    }

    fun setCountry(country: String?) {
        this.country = country
    }

    fun setHardwareId(hardwareId: String?) {
        this.hardwareId = hardwareId
    }

    fun setModel(model: String?) {
        this.model = model
    }

    fun setOs(os: String?) {
        this.os = os
    }

    fun setOsType(osType: String?) {
        this.osType = osType
    }

    fun setOsVersion(osVersion: String?) {
        this.osVersion = osVersion
    }

    fun setType(type: String?) {
        this.type = type
    }

    // Folds each field's hash into the running result by multiplying by 31 and adding, with 0 for
    // a null field. Int overflow wraps silently.
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (alias?.hashCode() ?: 0)
        result = 31 * result + (brand?.hashCode() ?: 0)
        result = 31 * result + (hardwareId?.hashCode() ?: 0)
        result = 31 * result + (dateAdded?.hashCode() ?: 0)
        result = 31 * result + (dateUpdated?.hashCode() ?: 0)
        result = 31 * result + (dateChurned?.hashCode() ?: 0)
        result = 31 * result + (state?.hashCode() ?: 0)
        result = 31 * result + (os?.hashCode() ?: 0)
        result = 31 * result + (others?.hashCode() ?: 0)
        result = 31 * result + (model?.hashCode() ?: 0)
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        // hidden and locked default to false rather than null, so a fresh instance adds Boolean
        // false's hash, 1237, here and at locked, not 0.
        result = 31 * result + (hidden?.hashCode() ?: 0)
        result = 31 * result + (osVersion?.hashCode() ?: 0)
        result = 31 * result + (downloadSource?.hashCode() ?: 0)
        result = 31 * result + (agentVersion?.hashCode() ?: 0)
        result = 31 * result + (agentLanguage?.hashCode() ?: 0)
        result = 31 * result + (osType?.hashCode() ?: 0)
        result = 31 * result + (locked?.hashCode() ?: 0)
        result = 31 * result + (trackingId?.hashCode() ?: 0)
        result = 31 * result + (lastOnline?.hashCode() ?: 0)
        return result
    }

    // Lists every field in declaration order and prints null for unset values and JSON text for
    // others. It is the only readable view of the private fields outside serialization.
    override fun toString(): String {
        return "DeviceAttributes(name=$name, alias=$alias, brand=$brand, hardwareId=$hardwareId, dateAdded=$dateAdded, dateUpdated=$dateUpdated, dateChurned=$dateChurned, state=$state, os=$os, others=$others, model=$model, country=$country, type=$type, hidden=$hidden, osVersion=$osVersion, downloadSource=$downloadSource, agentVersion=$agentVersion, agentLanguage=$agentLanguage, osType=$osType, locked=$locked, trackingId=$trackingId, lastOnline=$lastOnline)"
    }
}
