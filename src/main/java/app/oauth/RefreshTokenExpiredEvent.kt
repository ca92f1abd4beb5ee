package app.oauth

/**
 * Posted when the server refuses the stored refresh token as expired or invalidated.
 */
class RefreshTokenExpiredEvent
