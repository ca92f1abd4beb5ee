/*
 * Lists the autofill field kinds, each pairing an input-type string with an optional data-type
 * string; several kinds share the input type "text" and differ only by the second string.
 */
package com.brarilia.passwordmanager.autofill

enum class FieldType(val mappingInputType: String, val dataTypeMapping: String? = null) {
    TEXT("text"),
    PASSWORD("password", "password"),
    EMAIL("email", "email"),
    URI("uri"),
    PHONE("phone"),
    NUMBER("number"),
    DATETIME("datetime"),
    RADIO("radio"),
    CHECKBOX("checkbox"),
    BUTTON("button"),
    SELECTOR("select"),
    INPUT("input"),
    USERNAME("text", "friendly"),
    CREDIT_CARD("text"),
    ADDRESS("text", "/contact/postaladdress"),
    OTP("number", "/otp"),
    IGNORE("text", "ignore")
}
