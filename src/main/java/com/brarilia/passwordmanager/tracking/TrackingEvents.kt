/*
 * Declares the analytics events shared by the tracking helpers as EventData values, grouped into
 * authenticator, OTP, account and migration events. Each is built once, on first use of the
 * object, from the literal name string given here. Editing a string therefore changes the name for
 * every caller using that value.
 */
package com.brarilia.passwordmanager.tracking

import analytics.EventData

object TrackingEvents {
    val authenticatorDisplay = EventData("Authenticator_display")
    val authenticatorCreated = EventData("Authenticator_created")
    val authenticatorEdited = EventData("Authenticator_edited")
    val authenticatorLinked = EventData("Authenticator_linked")
    val authenticatorUsed = EventData("Authenticator_used")
    val authenticatorFtuClick = EventData("Authenticator_ftuclick")
    val authenticatorWhatIsIt = EventData("Authenticator_whatisit")
    /**
     * The OTP names use spaces and title case, unlike the underscored authenticator names; each
     * string is kept exactly as written.
     */
    val otpRequestReceived = EventData("OTP Request Received")
    val otpNotificationClicked = EventData("OTP Notification Clicked")
    val otpNotificationDismissed = EventData("OTP Notification Dismissed")
    val otpScreenShown = EventData("OTP Screen Shown")
    val otpScreenClicked = EventData("OTP Screen Clicked")
    val openAccount = EventData("OpenAccount")
    val migrationStatusChanged = EventData("MigrationStatusChanged")
    val migrationUnlockNotificationShown = EventData("MigrationUnlockNotificationShown")
    val migrationUnlockNotificationAction = EventData("MigrationUnlockNotificationAction")
    val migrationTryAgainClicked = EventData("MigrationTryAgainClicked")
    val migrationContactSupportClicked = EventData("MigrationContactSupportClicked")
    val resetAccount = EventData("ResetAcount")
}
