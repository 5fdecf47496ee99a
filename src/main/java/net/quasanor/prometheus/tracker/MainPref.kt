package net.quasanor.prometheus.tracker

import com.chibatching.kotpref.KotprefModel

/**
 * The app's settings, kept by Kotpref. host and port name the tracking server.
 */
object MainPref : KotprefModel() {
    var uniqueId by stringPref("")
    var showSettings by booleanPref(false)
    var switchService by booleanPref(false)
    var switchBlackBox by booleanPref(false)
    var host by stringPref("localhost")
    var port by intPref(20209)
    var interval by intPref(0)
    var provider by stringPref("")
    var networkStatus by booleanPref(false)
}
