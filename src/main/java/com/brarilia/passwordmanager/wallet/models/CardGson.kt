/*
 * Supplies a new default Gson instance on each invocation.
 */
package com.brarilia.passwordmanager.wallet.models

import com.google.gson.Gson

object CardGson : () -> Gson {
    override fun invoke(): Gson = Gson()
}
