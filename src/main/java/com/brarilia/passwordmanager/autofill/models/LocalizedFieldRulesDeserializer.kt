/*
 * Gson deserializer that builds a PatternRule from a JSON object by joining every string in its
 * "Data" array into one case-insensitive regex alternation, leaving the rule's other three
 * arguments null.
 */
package com.brarilia.passwordmanager.autofill.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import totp.PatternRule
import java.lang.reflect.Type
import java.util.regex.Pattern

class LocalizedFieldRulesDeserializer : JsonDeserializer<PatternRule> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): PatternRule {
        var pattern: Pattern? = null

        val fieldRuleObj = json?.asJsonObject

        if (fieldRuleObj != null && fieldRuleObj.has("Data")) {
            fieldRuleObj.getAsJsonArray("Data").run {
                // Entries are joined raw, so ["email","e-mail"] gives "email|e-mail"; any regex
                // syntax inside an entry keeps its meaning.
                pattern = Pattern.compile(
                    joinToString(separator = "|") { it.asString },
                    Pattern.CASE_INSENSITIVE
                )
            }
        }

        // A null json or a missing "Data" key still yields a PatternRule, with a null pattern.
        return PatternRule(pattern, null, null, null)
    }

    companion object
}
