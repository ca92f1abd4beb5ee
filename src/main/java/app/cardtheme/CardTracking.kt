/*
 * Sends card analytics events through the shared AnalyticsTracker, each with a JSON body holding a
 * fixed card type and the caller's total card count. Edit and use events also go to AarrrTracking,
 * while deletion goes only to the analytics tracker.
 */
package app.cardtheme

import analytics.AnalyticsTracker
import analytics.EventData
import com.brarilia.passwordmanager.tracking.AarrrTracking
import com.brarilia.passwordmanager.wallet.Action
import org.json.JSONObject

object CardTracking {

    private val CARD_CREATED = EventData("Card_created")
    private val CARD_EDITED = EventData("Card_edited")
    private val CARD_DELETED = EventData("Card_deleted")
    private val CARD_USED = EventData("Card_used")

    private fun buildCardJson(totalCards: Int): JSONObject {
        return JSONObject().apply {
            put("cardType", "CreditCard")
            put("totalCards", totalCards)
        }
    }

    fun trackCardDeleted(totalCards: Int) {
        val json = buildCardJson(totalCards)
        AnalyticsTracker.getInstance().trackWithProperties(CARD_DELETED, json)
    }

    fun trackCardEdited(totalCards: Int) {
        val json = buildCardJson(totalCards)
        AnalyticsTracker.getInstance().trackWithProperties(CARD_EDITED, json)
        AarrrTracking.trackCardEdited()
    }

    /**
     * Adds the action's tracking value under the key Action supplies, on top of the shared card
     * fields.
     */
    fun trackCardUsed(action: Action, totalCards: Int) {
        val json = buildCardJson(totalCards)
        json.put(Action.getTrackingKey(), action.getTrackingValue())
        AnalyticsTracker.getInstance().trackWithProperties(CARD_USED, json)
        AarrrTracking.trackCardUsed()
    }
}
