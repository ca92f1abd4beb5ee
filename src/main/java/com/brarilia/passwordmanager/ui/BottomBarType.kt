/*
 * Lists the bottom bar variants; BottomBarView maps an integer attribute onto them by declaration
 * order.
 */
package com.brarilia.passwordmanager.ui

enum class BottomBarType {
    Account,
    Note
}
