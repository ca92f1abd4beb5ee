/*
 * Four states, each paired with the lowercase string held in value.
 */
package com.brarilia.connect

enum class State(val value: String) {
    PENDING("pending"),
    ACTIVE("active"),
    INACTIVE("inactive"),
    RECOMMENDED("recommended");
}
