/*
 * Stand-in for the views that the Kotlin Android Extensions compiler plugin, no longer part of
 * Kotlin, made for layout/activity_main: each looks its view up by its id.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar

import net.quasanor.prometheus.tracker.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.viewPager: ViewPager
    get() = findViewById(R.id.viewPager)

val Activity.tabs: TabLayout
    get() = findViewById(R.id.tabs)
