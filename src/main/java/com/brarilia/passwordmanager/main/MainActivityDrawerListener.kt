/*
 * Reports each drawer opening to tracking, while slide, close and state-change callbacks are
 * accepted but do nothing.
 */
package com.brarilia.passwordmanager.main

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.brarilia.passwordmanager.tracking.Tracking

class MainActivityDrawerListener : DrawerLayout.DrawerListener {
    override fun onDrawerStateChanged(newState: Int) {
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerClosed(drawerView: View) {
    }

    override fun onDrawerOpened(drawerView: View) {
        Tracking.trackDrawerOpened()
    }

}
