package net.quasanor.prometheus.tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import net.quasanor.prometheus.gelios_tracker_core.MainService

/**
 * Keeps MainPref.networkStatus in step with the session broadcasts (flags 8, "session"), so the
 * Position tab shows the last status when it opens.
 */
class NotifyService : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.flags == MainService.NETWORK_PROVIDER) {
            when (intent.getStringExtra("session")) {
                "opened" -> MainPref.networkStatus = true
                "closed" -> MainPref.networkStatus = false
            }
        }
    }
}
