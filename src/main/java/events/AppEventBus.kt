package events

import de.greenrobot.event.EventBus

/**
 * The app's event bus: the default EventBus the data holders subscribe to.
 */
object AppEventBus {
    @JvmStatic
    fun getInstance(): EventBus = EventBus.getDefault()
}
