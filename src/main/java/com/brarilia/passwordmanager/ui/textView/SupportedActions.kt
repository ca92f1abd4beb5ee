package com.brarilia.passwordmanager.ui.textView

/**
 * What an action icon of a titled text view does: copy the value, toggle password visibility, or
 * run the caller's own listener.
 */
enum class SupportedActions {
    COPY,
    SHOW_PASSWORD,
    OTHER
}
