/*
 * Builds a PatternRule for Gson from a JSON object, compiling the name, label and negative strings
 * as case-insensitive regexes and copying data_type as text.
 */
package totp

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.util.regex.Pattern

class PatternRuleDeserializer : JsonDeserializer<PatternRule?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PatternRule {
        val obj = json?.asJsonObject
        // An absent key leaves its pattern null, and a null JSON element gives a rule with every
        // field null.
        val namePattern = if (obj?.has("name") == true) {
            Pattern.compile(obj.get("name")?.asString, Pattern.CASE_INSENSITIVE)
        } else null
        val labelPattern = if (obj?.has("label") == true) {
            Pattern.compile(obj.get("label")?.asString, Pattern.CASE_INSENSITIVE)
        } else null
        val negativePattern = if (obj?.has("negative") == true) {
            Pattern.compile(obj.get("negative")?.asString, Pattern.CASE_INSENSITIVE)
        } else null
        // There is no has check here, because a missing data_type key simply gives null.
        val dataType = obj?.get("data_type")?.asString
        return PatternRule(namePattern, labelPattern, negativePattern, dataType)
    }
}
