/*
 * Each brand has a display name, an icon and a start-anchored pattern that CardValidator tests in
 * declaration order.
 */
package com.brarilia.passwordmanager.wallet.cardValidator

import com.brarilia.passwordmanager.R

/**
 * Card brands told apart by the number's leading digits (IIN ranges).
 */
enum class CardEnum(val cardName: String, val iconRes: Int, val prefix: Regex) {
    AmericanExpress("American Express", R.drawable.ic_american_express, Regex("^3[47]")),
    DinersClub("Diners Club", R.drawable.ic_diners_club, Regex("^3(0[0-5]|[689])")),
    JCB("JCB", R.drawable.ic_jcb, Regex("^35")),
    Visa("Visa", R.drawable.ic_visa, Regex("^4")),
    MasterCard("Mastercard", R.drawable.ic_mastercard, Regex("^(5[1-5]|2[2-7])")),
    Discover("Discover", R.drawable.ic_discover, Regex("^(6011|65|64[4-9])")),
    /**
     * Listed last because its 6 branch also matches Discover numbers. With first-match lookup,
     * 6011... resolves to Discover while 6304... falls through to Maestro.
     */
    Maestro("Maestro", R.drawable.ic_maestro, Regex("^(5[06-8]|6)"))
}
