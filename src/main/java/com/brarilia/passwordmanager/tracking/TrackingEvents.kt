package com.brarilia.passwordmanager.tracking

import analytics.EventData

/**
 * These strings are the event names reported to analytics. Renaming one splits its data from
 * earlier events under the old name.
 */
val AUTHENTICATOR_DISPLAY = EventData("Authenticator_display")
val AUTHENTICATOR_CREATED = EventData("Authenticator_created")
val AUTHENTICATOR_EDITED = EventData("Authenticator_edited")
val AUTHENTICATOR_LINKED = EventData("Authenticator_linked")
val AUTHENTICATOR_USED = EventData("Authenticator_used")
val AUTHENTICATOR_FTU_CLICK = EventData("Authenticator_ftuclick")
val AUTHENTICATOR_WHAT_IS_IT = EventData("Authenticator_whatisit")
/**
 * The OTP event names contain spaces, unlike the others, and must be matched exactly.
 */
val OTP_REQUEST_RECEIVED = EventData("OTP Request Received")
val OTP_NOTIFICATION_CLICKED = EventData("OTP Notification Clicked")
val OTP_NOTIFICATION_DISMISSED = EventData("OTP Notification Dismissed")
val OTP_SCREEN_SHOWN = EventData("OTP Screen Shown")
val OTP_SCREEN_CLICKED = EventData("OTP Screen Clicked")
val OPEN_ACCOUNT = EventData("OpenAccount")
val MIGRATION_STATUS_CHANGED = EventData("MigrationStatusChanged")
val MIGRATION_UNLOCK_NOTIFICATION_SHOWN = EventData("MigrationUnlockNotificationShown")
val MIGRATION_UNLOCK_NOTIFICATION_ACTION = EventData("MigrationUnlockNotificationAction")
val MIGRATION_TRY_AGAIN_CLICKED = EventData("MigrationTryAgainClicked")
val MIGRATION_CONTACT_SUPPORT_CLICKED = EventData("MigrationContactSupportClicked")
val RESET_ACCOUNT = EventData("ResetAcount")
