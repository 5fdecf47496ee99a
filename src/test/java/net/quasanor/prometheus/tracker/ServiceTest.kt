/*
 * Drives MainService through Robolectric against a local TestServer, using GPS fixes and server
 * answers, while advance steps the RxJava and looper clocks together. The tests check the login
 * packet, how answers change stored positions, black-box batching, pings, network loss and return,
 * location provider restarts, the LoggerService watchdog alarm and stopping.
 */
package net.quasanor.prometheus.tracker

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager

import net.quasanor.prometheus.gelios_tracker_core.LoggerService
import net.quasanor.prometheus.gelios_tracker_core.MainService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ServiceTest : TrackerTest() {

    @Test
    fun serviceRunsInForegroundAndLogsInOnTheFirstPosition() {
        val server = server()
        val service = startTracking(server).get()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(MainActivity::class.java.name,
                shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Only the login has arrived by now: uid 42 comes from serviceIntent, and the missing
        // password is sent as NA.
        assertEquals(listOf("#L#42;NA"), server.lines)
    }

    @Test
    fun serverAnswersMarkPositionsSentOrDeleteThem() {
        val server = server()
        startTracking(server, bbox = true)

        fix(latitude = 55.76)
        idleUntil { server.received("#D#").size == 1 }
        val sent = idOf(server.received("#D#")[0])
        // An answer of 1 for the position's id marks the stored row sent; an answer of 0 removes
        // it.
        server.send("#AD#$sent;1")
        idleUntil { storedPositions().single { it.time == sent }.isSend }

        fix(latitude = 55.77)
        idleUntil { server.received("#D#").size == 2 }
        val refused = idOf(server.received("#D#")[1])
        server.send("#AD#$refused;0")
        idleUntil { storedPositions().none { it.time == refused } }
    }

    @Test
    fun blackBoxSendsTheOldestTwentyThenTheNextBatchOnTheServersCount() {
        val server = server()
        startTracking(server, bbox = true)
        val now = System.currentTimeMillis() / 1000
        // Twenty-five unsent positions one second apart, starting an hour back, so they are all
        // older than any fix.
        store(*Array(25) { position(now - 3600 + it) })

        // The first batch goes 10 s after the network's first state, which comes 5 s after the start.
        advance(12000)
        // The fix in startTracking already moved the clocks 3 s, so 12 s more makes 15 s.
        idleUntil { server.received("#B#").size == 1 }
        val batch = server.received("#B#")[0]
        assertEquals(now - 3600, idOf(batch))
        // Each position follows a '|', so 20 bars mean the batch holds the oldest 20.
        assertEquals(20, batch.count { it == '|' })

        // Answering with the batch id and a count of 20 marks those 20 as sent and lets the next
        // batch go.
        server.send("#AB#${now - 3600};20")
        idleUntil { server.received("#B#").size == 2 }
        assertEquals((0 until 20).map { now - 3600 + it }, storedPositions().filter { it.isSend }.map { it.time })
        // The five left and the first fix.
        assertEquals(6, server.received("#B#")[1].count { it == '|' })
    }

    @Test
    fun pingFollowsSixtySecondsWithNothingSent() {
        val server = server()
        val service = startTracking(server).get()
        // Reads the service's private networkProvider field, then the private controller field of
        // that object.
        val controller = listOf("networkProvider", "controller").fold<String, Any>(service) { owner, name ->
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
        }
        advance(20000)
        assertTrue(server.received("#P#").isEmpty())

        // Setting packageTimestamp 61 s into the past, just beyond sixty seconds, lets the next 20
        // s step bring one ping without a real minute's wait.
        controller.javaClass.getDeclaredField("packageTimestamp").apply { isAccessible = true }
                .setLong(controller, System.currentTimeMillis() - 61000)
        advance(20000)
        idleUntil { server.received("#P#").size == 1 }
    }

    @Test
    fun lostNetworkStopsSessionAndUploadsUntilItComesBack() {
        val server = server()
        startTracking(server)
        // Broadcasts with flags 4 that carry a message extra count as message uploads.
        val uploads = received(4)
        fun messages() = uploads.count { it.hasExtra("message") }
        store(net.quasanor.prometheus.gelios_tracker_core.model.TextMessage().apply { time = 1; text = "hi" })
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Waits until two network callbacks are registered, so the loss and return below reach the
        // service's listeners.
        idleUntil { connectivity.networkCallbacks.size == 2 }
        advance(5000)

        // The loss is given both as disconnected active network info and as an onLost call on each
        // registered callback.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED))
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        advance(5000)
        idleUntil { server.closedByDevice }
        // Uploads from before the close are cleared, so the 60 s after it must bring none.
        uploads.clear()
        advance(60000)
        assertEquals(0, messages())

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        advance(5000)
        // After the network comes back, a second session opens and message uploads resume.
        idleUntil { server.received("#L#").size == 2 && messages() > 0 }
    }

    @Test
    fun changedLocationProvidersRestartTheLocationProvider() {
        grantLocation()
        val service = startService(serviceIntent(server())).get()
        // The interval is read again only when the location provider restarts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("i_update", 10).commit()
        assertEquals(3000, service.locationProvider().currentInterval)

        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Disabling the network provider and sending the broadcast makes the service restart its
        // location provider.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        // The setting is in seconds: 10 becomes 10000 ms once the provider has restarted.
        idleUntil { service.locationProvider().currentInterval == 10000L }
    }

    @Test
    fun watchdogRestartsTheServiceWithTheLastStartEveryThirtySecondsUntilStopped() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        /** Runs the watchdog's intents that the service sent, in order. */
        fun runWatchdog() = generateSequence { shadowOf(app).nextStartedService }
                .forEach { Robolectric.buildIntentService(LoggerService::class.java, it).handleIntent() }
        // The first start carries FIRST-1; the second start command replaces it with SECOND-2,
        // another host and port, and the black box, and the watchdog must restart with the latest
        // of these.
        val service = startService(Intent(app, MainService::class.java)
                .putExtra("uid", "FIRST-1").putExtra("host", "localhost").putExtra("port", 20998))
        runWatchdog()
        service.withIntent(Intent(app, MainService::class.java).putExtra("uid", "SECOND-2")
                .putExtra("host", "127.0.0.1").putExtra("port", 20999).putExtra("bbox", true)).startCommand(0, 2)
        runWatchdog()

        // The host lists no running services, as when the system has killed the tracker.
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The restart alarm is set 29 to 30 s ahead, allowing for the time spent since it was set.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 29000..30000)
        val update = shadowOf(alarm.operation).savedIntent
        // Handling the alarm's intent starts MainService again with the extras of the last start.
        Robolectric.buildIntentService(LoggerService::class.java, update).handleIntent()
        val restarted = shadowOf(app).nextStartedService
        assertEquals(MainService::class.java.name, restarted.component!!.className)
        assertEquals("SECOND-2", restarted.getStringExtra("uid"))
        assertEquals("127.0.0.1", restarted.getStringExtra("host"))
        assertEquals(20999, restarted.getIntExtra("port", 0))
        assertTrue(restarted.getBooleanExtra("bbox", false))

        // A stop action cancels the alarm, and an update intent handled after it starts nothing.
        Robolectric.buildIntentService(LoggerService::class.java,
                Intent(app, LoggerService::class.java).setAction("stop")).handleIntent()
        assertNull(alarms.peekNextScheduledAlarm())
        Robolectric.buildIntentService(LoggerService::class.java, update).handleIntent()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stopEndsTheServiceAndAllItStarted() {
        val server = server()
        val controller = startTracking(server)
        // A second start command comes before the stop, so stop must end a service that was
        // started twice.
        controller.withIntent(serviceIntent(server)).startCommand(0, 2)
        val stop = Intent(app, MainService::class.java).putExtra("stop", true)
        controller.withIntent(stop).startCommand(0, 3)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        idleUntil { server.closedByDevice }
        assertEquals("stop", generateSequence { shadowOf(app).nextStartedService }.last().action)
        val positions = received(2)
        fix(latitude = 56.0)
        // A fix after the stop sends no broadcast with flags 2.
        assertFalse(positions.isNotEmpty())
    }
}
