/*
 * Turns a JSON object into a CardRecord in the same shape as the other record parsers: data from
 * parseCardFields, metadata from MetadataJson, and version defaulting to the record's own.
 * parseCardFields reads each card field with the same key and record id, using StringItem for text
 * values, TimestampedFlag for favorite and StringSetItem for tags.
 */
package app.json

import app.card.CardData
import app.card.CardRecord
import app.storage.model.StringItem
import app.storage.model.StringSetItem
import app.storage.model.TimestampedFlag
import org.json.JSONObject

object CardJson {

    fun parseRecord(key: String, recordId: String, jsonObject: JSONObject?) = CardRecord(recordId)
        .let { record ->
            jsonObject?.let {
                record.data = parseCardFields(key, recordId, it.optJSONObject("data"))
                record.metadata = MetadataJson.parseMetadata(it.optJSONObject("metadata"))
                record.version = it.optString("version", record.version)
            }
            record
        }

    /**
     * optJSONObject returns null for an absent or non-object entry, and that null is passed on to
     * the parse call, so a missing field is left to the item parser to handle.
     */
    fun parseCardFields(key: String, recordId: String, jsonObject: JSONObject?) =
        CardData()
            .let { card ->

                jsonObject?.let {

                    card.title = StringItem.parse(key, recordId, it.optJSONObject("title"))

                    card.bank = StringItem.parse(key, recordId, it.optJSONObject("bank"))

                    card.cardNumber = StringItem.parse(key, recordId, it.optJSONObject("cardNumber"))

                    // The JSON name is lowercase "cardholderName" while the property is
                    // cardHolderName; renaming either side breaks the mapping.
                    card.cardHolderName = StringItem.parse(key, recordId, it.optJSONObject("cardholderName"))

                    card.cvc = StringItem.parse(key, recordId, it.optJSONObject("cvc"))

                    card.favorite = TimestampedFlag.parse(key, recordId, it.optJSONObject("favorite"))

                    card.cardPin = StringItem.parse(key, recordId, it.optJSONObject("cardPin"))

                    card.notes = StringItem.parse(key, recordId, it.optJSONObject("notes"))

                    card.validFromMonth = StringItem.parse(key, recordId, it.optJSONObject("validFromMonth"))

                    card.validToMonth = StringItem.parse(key, recordId, it.optJSONObject("validToMonth"))

                    card.validFromYear = StringItem.parse(key, recordId, it.optJSONObject("validFromYear"))

                    card.validToYear = StringItem.parse(key, recordId, it.optJSONObject("validToYear"))

                    card.tags = StringSetItem.parse(key, recordId, it.optJSONObject("tags"))

                }

                card
            }
}
