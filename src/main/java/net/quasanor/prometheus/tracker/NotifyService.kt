package net.quasanor.prometheus.tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Keeps MainPref.networkStatus in step with the session broadcasts (flags 8, "session"), so the
 * Position tab shows the last status when it opens.
 */
class NotifyService : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.flags == 8) {
            when (intent.getStringExtra("session")) {
                "opened" -> MainPref.networkStatus = true
                "closed" -> MainPref.networkStatus = false
            }
        }
    }
}
