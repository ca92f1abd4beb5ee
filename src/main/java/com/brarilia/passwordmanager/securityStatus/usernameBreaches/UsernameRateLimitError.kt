/*
 * Marker IOException subtype with no message, so rate-limit failures can be caught apart from
 * other I/O errors.
 */
package com.brarilia.passwordmanager.securityStatus.usernameBreaches

import java.io.IOException

class UsernameRateLimitError : IOException()
