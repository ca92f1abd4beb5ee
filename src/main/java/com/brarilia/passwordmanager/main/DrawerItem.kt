/*
 * A drawer row with label, icon resource, optional click action and badge count.
 */
package com.brarilia.passwordmanager.main

class DrawerItem(val name: String, val iconRes: Int, val action: (() -> Unit)? = null, var badgeCount: Int? = null)
