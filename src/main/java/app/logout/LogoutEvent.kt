package app.logout

/**
 * Posted on the app event bus when the signed-in session ends.
 */
class LogoutEvent
