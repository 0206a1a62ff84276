/*
 * Wraps the launcher's inflated layout. inflate builds the view tree with no parent and passes its
 * DrawerLayout root to the private constructor, which looks up each child once by id and keeps it
 * in a field for the screen's code.
 */
package com.sail_tunnel.sail.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.suke.widget.SwitchButton
import com.tinypanda.vpn.R

/** The view binding of res/layout/activity_lanuch.xml, in the shape a generated one has. */
class ActivityLanuchBinding private constructor(val root: DrawerLayout) {
    val drawerLayout: DrawerLayout = root
    /**
     * Each lookup runs once, at construction. An id missing from the layout makes the assignment
     * throw, because Kotlin checks findViewById's result before storing it in a non-null field.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val navView: NavigationView = root.findViewById(R.id.nav_view)
    val version: TextView = root.findViewById(R.id.version)
    val adFrame: FrameLayout = root.findViewById(R.id.ad_frame)
    val adFrame2: FrameLayout = root.findViewById(R.id.ad_frame2)
    val cardView: CardView = root.findViewById(R.id.card_view)
    val tvSelect: TextView = root.findViewById(R.id.tv_select)
    val switcher: SwitchButton = root.findViewById(R.id.switcher)
    val tvToggleStatus: TextView = root.findViewById(R.id.tv_toggle_status)

    companion object {
        // Inflates without a parent and without attaching, so the caller must set root as the
        // content view. A layout whose root is not a DrawerLayout fails the cast.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityLanuchBinding(inflater.inflate(R.layout.activity_lanuch, null, false) as DrawerLayout)
    }
}
