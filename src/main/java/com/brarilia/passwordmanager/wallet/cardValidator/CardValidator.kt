package com.brarilia.passwordmanager.wallet.cardValidator

/**
 * Checks a card number (spaces and dashes ignored): brand from its prefix, validity by length and
 * the Luhn checksum.
 */
class CardValidator(cardNumber: String) {
    private val digits = cardNumber.replace(" ", "").replace("-", "")

    /** The brand whose prefix the number starts with, or null when none matches. */
    fun detectCardEnum(): CardEnum? {
        if (digits.isEmpty() || !digits.all { it.isDigit() }) return null
        return CardEnum.values().firstOrNull { it.prefix.containsMatchIn(digits) }
    }

    fun isValid(): Boolean {
        if (digits.length !in 12..19 || !digits.all { it.isDigit() }) return false
        var sum = 0
        digits.reversed().forEachIndexed { i, c ->
            var d = c - '0'
            if (i % 2 == 1) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }
        return sum % 10 == 0
    }
}
