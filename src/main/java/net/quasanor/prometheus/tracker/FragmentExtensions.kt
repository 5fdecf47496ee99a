package net.quasanor.prometheus.tracker

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's view; support-fragment 28.0.0 has no requireView().
 */
fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this has no view")
