/*
 * Enum of four error cases, compared by identity rather than by message text.
 */
package com.brarilia.passwordmanager.licensing.eventBusEvents

enum class IabError {
    PURCHASE_PENDING,
    PURCHASE_ASSOCIATED_TO_ANOTHER_EMAIL,
    PURCHASE_CAN_NOT_BE_VALIDATED,
    ERROR_RETRIEVING_PURCHASE_FROM_PWM_SERVER
}
