package events

/** Posted once the server holds this device's new hardware id and the legacy ids are cleared. */
class ServerUIDUpdatedEvent
