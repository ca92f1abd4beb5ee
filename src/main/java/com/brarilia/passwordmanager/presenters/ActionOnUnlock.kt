/*
 * Passed to UnlockView.onUnlockSuccessful to choose what follows an unlock.
 */
package com.brarilia.passwordmanager.presenters

enum class ActionOnUnlock {
    DEFAULT,
    SHOW_MAIN_SCREEN_AFTER_MIGRATION
}
