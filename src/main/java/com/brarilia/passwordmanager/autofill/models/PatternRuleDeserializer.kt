package com.brarilia.passwordmanager.autofill.models

import totp.PatternRule
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.regex.Pattern

class PatternRuleDeserializer : JsonDeserializer<PatternRule> {
    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): PatternRule {
        json?.asJsonObject?.let {
            // Present keys compile case-insensitive; an invalid regex throws
            // PatternSyntaxException and fails the whole parse. Absent keys stay null; data_type
            // stays a plain string.
            return PatternRule(
                namePattern = if (it.has("name")) Pattern.compile(it.get("name")?.asString, Pattern.CASE_INSENSITIVE) else null,
                labelPattern = if (it.has("label")) Pattern.compile(it.get("label")?.asString, Pattern.CASE_INSENSITIVE) else null,
                negativePattern = if (it.has("negative")) Pattern.compile(it.get("negative")?.asString, Pattern.CASE_INSENSITIVE) else null,
                dataType = it.get("data_type")?.asString,
            )
        }
        // A null element yields rules with every field null.
        return PatternRule(null, null, null, null)
    }
}
