/*
 * Connects MainActivity's action bar toggle to a drawer; the view passed in must be a non-null
 * DrawerLayout or the cast throws.
 */
package com.brarilia.passwordmanager.main

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import com.brarilia.passwordmanager.R

class MainActivityDrawerToggle(activity: MainActivity, view: View?) : ActionBarDrawerToggle(activity, view as DrawerLayout, R.string.drawer_open, R.string.drawer_open)
