package events

/**
 * Sent when a logout has completed; data holders drop their data on it. Not the same as
 * app.logout.LogoutEvent, which AppComponentHolder.clearLoginComponent posts on every switch to a
 * tab other than the security status.
 */
class LogoutCompletedEvent
