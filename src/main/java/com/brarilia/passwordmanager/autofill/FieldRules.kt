/*
 * Builds a shared, lazily initialized table of autofill pattern rules and uses it to classify form
 * fields. On first access, the init block parses the base rules resource into lists keyed by JSON
 * key, then appends one rule per recognized property from each localized resource. The classifier
 * then works on two inputs: determineFieldBasedOnInputType looks only at Android input-type bits,
 * while getFieldTypes and matchFieldTypes match a label against the rule list for a key and map
 * each hit to a FieldType through classifyRule.
 */
package com.brarilia.passwordmanager.autofill

import android.text.InputType
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.autofill.models.LocalizedFieldRulesDeserializer
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import app.net.RawResourceReader
import totp.PatternRule
import com.brarilia.passwordmanager.autofill.models.PatternRuleDeserializer

object FieldRules {
    /**
     * Filled only during init and later read by matchFieldTypes; localized rules are appended to
     * the same lists, so list order is base rules first, then the localization files in the order
     * listed below.
     */
    val fieldRulesByType = HashMap<String, ArrayList<PatternRule>>()

    init {
        val gsonBuilder = GsonBuilder().apply {
            registerTypeAdapter(PatternRule::class.java, PatternRuleDeserializer())
        }
        val deserializer = gsonBuilder.create()

        // Any read or parse failure here throws from object initialization, so the first access to
        // FieldRules fails rather than yielding an empty table.
        val fieldRulesRes = RawResourceReader.readRawResource(R.raw.fieldrules_v2)
        val fieldRulesJson = JSONObject(fieldRulesRes)
        val typeToken = object : TypeToken<ArrayList<PatternRule>>() {}

        val fieldRulesObject = fieldRulesJson.getJSONObject("FieldRules")
        for (key in fieldRulesObject.keys()) {
            // Each value is taken back as a JSON string and handed to Gson, so the custom
            // PatternRuleDeserializer builds every rule; a later duplicate key would replace an
            // earlier list.
            val regexes = deserializer.fromJson<ArrayList<PatternRule>>(
                fieldRulesObject.getString(key),
                typeToken.type
            )
            fieldRulesByType[key] = regexes
        }

        val locRes = intArrayOf(
            R.raw.loc_br,
            R.raw.loc_cn,
            R.raw.loc_de,
            R.raw.loc_es,
            R.raw.loc_fr,
            R.raw.loc_it,
            R.raw.loc_nl,
            R.raw.loc_ru,
            R.raw.loc_ua,
            R.raw.loc_us,
            R.raw.fparkrightfix_rules,
            R.raw.cneurope_rules
        )
        // Runs after the base rules, so loadLocalizedRules can append to lists that already exist.
        for (res in locRes) {
            TranslationLoader.loadLocalizedRules(res, fieldRulesByType)
        }
    }

    fun determineFieldBasedOnInputType(inputType: Int): FieldType? {
        // True when the input type's class is the given flag's class and the flag's
        // variation, if it has one, is the input type's variation (variations are values, not bits)
        val matcher = { flag: Int ->
            (inputType and InputType.TYPE_MASK_CLASS) == (flag and InputType.TYPE_MASK_CLASS) &&
                ((flag and InputType.TYPE_MASK_VARIATION) == 0 ||
                    (inputType and InputType.TYPE_MASK_VARIATION) == (flag and InputType.TYPE_MASK_VARIATION))
        }
        // Branch order decides ties: web email is checked before password, and a filter field
        // returns TEXT. A plain text field with only a multi-line flag set has variation zero,
        // fails every variation-specific matcher, and reaches the final TEXT branch, because flag
        // bits sit outside both masks.
        return when {
            matcher(InputType.TYPE_CLASS_NUMBER) ->
                FieldType.NUMBER
            matcher(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) ->
                FieldType.EMAIL
            matcher(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI) ->
                FieldType.URI
            matcher(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_FILTER) ->
                FieldType.TEXT
            matcher(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    || matcher(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    || matcher(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) ->
                FieldType.PASSWORD
            matcher(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                    || matcher(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) ->
                FieldType.EMAIL
            matcher(InputType.TYPE_CLASS_TEXT) ->
                FieldType.TEXT
            else -> null
        }
    }

    /**
     * A null id yields an empty set rather than a lookup.
     */
    fun getFieldTypes(idName: String?, label: String): Set<FieldType> {
        val fieldTypes = mutableSetOf<FieldType>()
        if (idName != null) {
            fieldTypes.addAll(matchFieldTypes(idName, label))
        }
        return fieldTypes
    }

    fun matchFieldTypes(idName: String, label: String): Set<FieldType> {
        val fieldTypes = mutableSetOf<FieldType>()
        // An unknown key returns the empty set, and no pattern is tried.
        val rules = fieldRulesByType[idName] ?: return fieldTypes
        for (rule in rules) {
            // A rule hits when either pattern finds a substring match in the label and the
            // negative pattern, if present, finds none.
            if ((rule.namePattern?.matcher(label)?.find() == true || rule.labelPattern?.matcher(label)?.find() == true)
                && (rule.negativePattern == null || !rule.negativePattern!!.matcher(label).find())
            ) {
                val fieldType = classifyRule(rule)
                // IGNORE results are dropped, so a rule whose data type has no known keyword never
                // adds a type.
                if (fieldType != FieldType.IGNORE) {
                    fieldTypes.add(fieldType)
                }
            }
        }
        return fieldTypes
    }

    /**
     * Tests are substring checks in a fixed priority order: password, email, username, address,
     * OTP. A data type containing both the password and the email keywords therefore yields
     * PASSWORD.
     */
    fun classifyRule(rule: PatternRule): FieldType {
        val pw = FieldType.PASSWORD
        val pwKeyword = pw.dataTypeMapping
        if (pwKeyword != null && rule.dataType?.contains(pwKeyword) == true) {
            return pw
        }

        val email = FieldType.EMAIL
        val emailKeyword = email.dataTypeMapping
        if (emailKeyword != null && rule.dataType?.contains(emailKeyword) == true) {
            return email
        }

        val user = FieldType.USERNAME
        val userKeyword = user.dataTypeMapping
        if (userKeyword != null && rule.dataType?.contains(userKeyword) == true) {
            return user
        }

        val address = FieldType.ADDRESS
        val addressKeyword = address.dataTypeMapping
        if (addressKeyword != null && rule.dataType?.contains(addressKeyword) == true) {
            return address
        }

        val otp = FieldType.OTP
        val otpKeyword = otp.dataTypeMapping
        if (otpKeyword != null && rule.dataType?.contains(otpKeyword) == true) {
            return otp
        }

        return FieldType.IGNORE
    }

    object TranslationLoader {
        val propertyNames = arrayOf("LoginName", "Email", "Password")
        /**
         * LoginName and Email rules go into both the TEXT and EMAIL lists, so one rule object is
         * shared by two lists and a change to it shows in both.
         */
        val fieldTypeNamesByProperty: Map<String, Array<String>> = mapOf(
            "LoginName" to arrayOf(FieldType.TEXT.mappingInputType, FieldType.EMAIL.mappingInputType),
            "Email" to arrayOf(FieldType.TEXT.mappingInputType, FieldType.EMAIL.mappingInputType),
            "Password" to arrayOf(FieldType.PASSWORD.mappingInputType)
        )
        val keywordByProperty = mapOf(
            "LoginName" to "nameperson/friendly",
            "Email" to "email",
            "Password" to "password"
        )

        fun loadLocalizedRules(
            resourceId: Int,
            fieldRules: HashMap<String, ArrayList<PatternRule>>
        ) {
            val resourceData = RawResourceReader.readRawResource(resourceId)
            val translationJson = JSONObject(resourceData)
            val translation = translationJson.getJSONObject("Translation")
            // getString throws if the translation has no country attribute, which aborts the whole
            // FieldRules initialization.
            val country = translation.getString("@country")

            val gsonBuilder = GsonBuilder().apply {
                registerTypeAdapter(PatternRule::class.java, LocalizedFieldRulesDeserializer())
            }
            val deserializer = gsonBuilder.create()
            val keys = translation.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Only the three listed properties produce rules; every other key in the
                // translation is skipped.
                if (propertyNames.contains(key)) {
                    val typeToken = object : TypeToken<PatternRule>() {}
                    val rule = deserializer.fromJson<PatternRule>(
                        translation.getJSONObject(key).toString(),
                        typeToken.type
                    )
                    // For example, country de with key Password gives "de/password". classifyRule
                    // later recognizes this only if a FieldType's dataTypeMapping is a substring
                    // of it.
                    rule.dataType = country + "/" + keywordByProperty[key]
                    val matchingFieldTypeNames = fieldTypeNamesByProperty[key]
                    matchingFieldTypeNames?.forEach {
                        // This appends to an existing list, or else creates one holding just this
                        // rule under that field type name.
                        if (fieldRules[it] != null) {
                            fieldRules[it]?.add(rule)
                        } else {
                            // A missing list is created under the field type name
                            fieldRules[it] = arrayListOf(rule)
                        }
                    }
                }
            }
        }
    }
}
