package analytics

/**
 * One analytics event, identified by its name.
 */
data class EventData(val name: String)
