/*
 * Drawer menu entries, each carrying a fixed position index from 0 to 6.
 */
package com.brarilia.passwordmanager.main

enum class DrawerMenuItems(val position: Int) {
    MY_ACCOUNT(0),
    RENEWAL_CANCEL(1),
    RENEWAL_SETTINGS(2),
    CONTRACT_CANCELLATION(3),
    APP_SETTINGS(4),
    APP_FEEDBACK(5),
    APP_LOCK(6)
}
