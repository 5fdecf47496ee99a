/*
 * Restarts or stops the tracking service after this app has been updated, using the settings saved
 * in MainPref. The receiver acts only on the "my package replaced" broadcast and ignores every
 * other action. If MainPref.switchService is on, it starts MainService with the connection and
 * tracking settings as extras. Otherwise it sends MainService an intent that carries the
 * STOP_SERVICE flag. Android O and later use startForegroundService, and older versions use
 * startService.
 */
package net.quasanor.prometheus.tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import net.quasanor.prometheus.gelios_tracker_core.MainService

import org.slf4j.LoggerFactory

class PackageReplacedBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private val logger = LoggerFactory.getLogger(PackageReplacedBroadcastReceiver::class.java.simpleName)
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        logger.debug("!!!!!!!!!!!!!!!!!${intent?.action}!!!!!!!!!!!!!!!!")
        // The logging call above uses safe calls, so a null intent is logged before this early
        // return.
        if (intent == null || context == null) {
            return
        }
        try {
            if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {

                // The extras are read from MainPref each time the broadcast arrives, so the
                // service gets whatever values were last saved.
                val serviceIntent = Intent(context, MainService::class.java)
                        .putExtra("host", MainPref.host)
                        .putExtra("port", MainPref.port)
                        .putExtra("uid", MainPref.uniqueId)
                        .putExtra("bbox", MainPref.switchBlackBox)
                        .putExtra("interval", MainPref.interval)
                        .putExtra("provider", MainPref.provider)

                if (MainPref.switchService) {
                    // From Android O (API 26) on, background starts go through
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(serviceIntent)
                    } else {
                        context.startForegroundService(serviceIntent)
                    }
                } else {
                    // The stop request goes to the same service as a flagged intent instead of
                    // through stopService.
                    val intentStop = Intent(context, MainService::class.java)
                            .putExtra(MainService.STOP_SERVICE, true)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(intentStop)
                    } else {
                        context.startForegroundService(intentStop)
                    }
                }
            }
        } catch (e: Exception) {
            logger.debug("!!!!!!!!!!!!!!!!!${e.message}!!!!!!!!!!!!!!")
        }
    }

}
