package app.logout

/**
 * Posted on the app event bus before the session's data holders are dropped.
 */
class ClearDataEvent
