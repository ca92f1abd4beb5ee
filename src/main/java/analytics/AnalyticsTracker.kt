package analytics

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Stands in for the analytics service client (no analytics SDK can be reached here): events and
 * super properties are kept in memory and written to the log, and flush() drops what is queued.
 */
class AnalyticsTracker private constructor() {

    private val superProperties = JSONObject()
    private val queued = mutableListOf<Pair<EventData, JSONObject?>>()

    fun track(event: EventData) = trackWithProperties(event, null)

    @Synchronized
    fun trackWithProperties(event: EventData, properties: JSONObject?) {
        queued.add(event to properties)
        Log.d(TAG, "track ${event.name} $properties $superProperties")
    }

    @Synchronized
    fun registerSuperProperties(properties: JSONObject) {
        properties.keys().forEach { superProperties.put(it, properties.opt(it)) }
    }

    @Synchronized
    fun flush() {
        queued.clear()
    }

    fun release() = flush()

    companion object {
        private const val TAG = "AnalyticsTracker"

        @JvmField
        val instance = AnalyticsTracker()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun initialize(context: Context, apiKey: String, superProperties: JSONObject?) {
            superProperties?.let { instance.registerSuperProperties(it) }
        }
    }
}
