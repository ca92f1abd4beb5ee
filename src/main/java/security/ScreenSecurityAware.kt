package security

/**
 * Marks an activity whose window must be kept out of screenshots and screen recordings.
 */
interface ScreenSecurityAware
