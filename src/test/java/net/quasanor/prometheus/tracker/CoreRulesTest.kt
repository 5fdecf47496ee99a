/*
 * Drives the core classes directly, with no activity: a ClientController talking to a local test
 * server, a StorageProvider fed with answer broadcasts, and a LocationProvider fed with fixes.
 * Storage answers arrive as flags 8 broadcasts whose extras carry the answer's type and fields,
 * and the results are read back from the stored positions and from the intents the providers send.
 * Timers are moved by advancing the clock instead of waiting.
 */
package net.quasanor.prometheus.tracker

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Parcel

import java.util.concurrent.CopyOnWriteArrayList

import net.quasanor.prometheus.gelios_tracker_core.LocationProvider
import net.quasanor.prometheus.gelios_tracker_core.StorageProvider
import net.quasanor.prometheus.gelios_tracker_core.model.Position
import net.quasanor.prometheus.gelios_tracker_core.model.TextMessage
import net.quasanor.prometheus.gelios_tracker_core.network.ClientController

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the jobs: the server session's SOS gate, storage, location and positions. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest : TrackerTest() {

    /**
     * Seconds, the unit of the positions' time field.
     */
    private val now = System.currentTimeMillis() / 1000

    private fun startStorage() = StorageProvider(app, true).also {
        it.onStart()
        // idle lets the start-up work, such as deleting old rows, finish before the test goes on.
        idle()
    }

    /**
     * Long and Int values keep their type as extras; anything else is sent as a string.
     */
    private fun answer(vararg extras: Pair<String, Any>) = broadcast(Intent(app.packageName).setFlags(8).apply {
        extras.forEach { (key, value) ->
            when (value) {
                is Long -> putExtra(key, value)
                is Int -> putExtra(key, value)
                else -> putExtra(key, value.toString())
            }
        }
    })

    /** Starts a location provider and records the positions that it gives. */
    private fun startLocation() = received(2).also {
        grantLocation()
        LocationProvider(app).onStart()
    }

    private fun sentTimes() = storedPositions().filter { it.isSend }.map { it.time }

    @Test
    fun pendingSosOrAssistHoldsLaterPositionsUntilAnsweredOrTheConnectionIsLost() {
        val server = server()
        val events = CopyOnWriteArrayList<String>()
        val controller = ClientController(app, object : ClientController.OnEventListener {
            override fun onOpenSession() {}
            override fun onCloseSession() {}
            override fun onAnswerPosition(pointId: Long, result: Int) { events += "position $pointId $result" }
            override fun onAnswerBBox(pointId: Long, result: Int) {}
            override fun onAnswerMessage(pointId: Long, result: Int) {}
            override fun onAnswerPhoto(pointId: Long, result: Int) {}
            override fun onSosSent(pointId: Long) { events += "sos $pointId" }
            override fun onAssistSent(pointId: Long) { events += "assist $pointId" }
            override fun onRecvMessage(timestamp: Long, message: String) {}
        }, "127.0.0.1", server.port, "42", null)
        // Unsent, an SOS waits for no answer.
        controller.sendPosition(position(9).apply { isSos = true })
        controller.start()
        // One line means only the login has arrived; position 9, offered before start, never
        // reaches the server.
        idleUntil { server.lines.size == 1 && controller.isConnected }

        controller.sendPosition(position(10).apply { isSos = true })
        // Position 11 comes while SOS 10 is unanswered, and it never appears among the D lines.
        controller.sendPosition(position(11))
        // Result 0 ends the wait but gives no sos event.
        server.send("#AD#10;0")
        idleUntil { events.contains("position 10 0") }
        controller.sendPosition(position(12).apply { isAssist = true })
        // Result 1 for the assist gives the assist event after the position answer.
        server.send("#AD#12;1")
        idleUntil { events.contains("assist 12") && server.received("#D#").size >= 2 }

        assertEquals(listOf(10L, 12L), server.received("#D#").map(::idOf))
        assertEquals(listOf("position 10 0", "position 12 1", "assist 12"), events)

        // A lost connection ends the wait for an answer.
        controller.sendPosition(position(13).apply { isAssist = true })
        idleUntil { server.received("#D#").size == 3 }
        // Closing the server's output ends the client's stream, so the controller sees the
        // connection lost.
        server.socket!!.shutdownOutput()
        idleUntil { !controller.isConnected }
        controller.start()
        idleUntil { server.received("#L#").size == 2 && controller.isConnected }
        // Position 14 goes out although assist 13 was never answered.
        controller.sendPosition(position(14))
        idleUntil { server.received("#D#").size == 4 }
    }

    @Test
    fun blackBoxAnswerMarksTheOldestCountFromTheFirstPositionOn() {
        startStorage()
        // 35 positions, one per second, from now-3600 to now-3566.
        store(*Array(35) { position(now - 3600 + it) })
        answer("type" to "blackBox", "timeFirstPosition" to now - 3595, "countPositions" to 20)
        // Starting at now-3595, 20 positions are marked, from now-3595 to now-3576.
        assertEquals((now - 3595 until now - 3575).toList(), sentTimes())

        // A count beyond the rows left marks them all.
        answer("type" to "blackBox", "timeFirstPosition" to now - 3600, "countPositions" to 50)
        assertEquals(35, sentTimes().size)
    }

    @Test
    fun positionAnswerMarksSentOnOneDeletesOnZeroAndLeavesOthers() {
        startStorage()
        store(position(now - 3), position(now - 2), position(now - 1))
        answer("type" to "position", "timePosition" to now - 3, "status" to 1)
        answer("type" to "position", "timePosition" to now - 2, "status" to 0)
        answer("type" to "position", "timePosition" to now - 1, "status" to 2)
        // Status 1 marks the row sent, 0 deletes it, and 2 leaves it unsent.
        assertEquals(listOf(now - 3 to true, now - 1 to false), storedPositions().map { it.time to it.isSend })
    }

    @Test
    fun positionsOlderThanADayAreDeletedSentOrNot() {
        // These are stored before storage starts; now-86500 and now-86450 are over 86400 s old and
        // are deleted at start, sent or not.
        store(position(now - 86500), position(now - 86450, isSend = true), position(now - 86000))
        startStorage()
        assertEquals(listOf(now - 86000), storedPositions().map { it.time })
    }

    @Test
    fun undeliveredTextsGoEverySixtySecondsAndPhotosEveryFiveMinutes() {
        store(TextMessage().apply { time = 1; text = "hi" },
                TextMessage().apply { time = 2; text = "a.jpeg"; path = "/a.jpeg" },
                TextMessage().apply { time = 3; text = "done"; isDelivered = true })
        val uploads = received(4)
        fun count(extra: String) = uploads.count { it.hasExtra(extra) }
        startStorage()
        // At start the undelivered text, time 1, is uploaded.
        assertEquals(1L, uploads.first { it.hasExtra("message") }.getParcelableExtra<TextMessage>("message")!!.time)
        // The network's first state, 5 s on, starts the timers again.
        advance(5000)
        uploads.clear()
        // 60 s after the restart there is one text upload and no photo yet.
        advance(60000)
        assertEquals(listOf(1, 0), listOf(count("message"), count("photo")))
        advance(240000)
        // By 300 s in all, the photo has gone once.
        assertEquals(1, count("photo"))
    }

    @Test
    fun accuracyGateIsFiftyMetresAndWidensForAPendingSos() {
        val positions = startLocation()
        // 40 m passes the 50 m gate; the 60 m fix is dropped.
        fix(accuracy = 40f)
        fix(latitude = 55.8, accuracy = 60f)
        assertEquals(1, positions.size)

        // Flags 1 with an sos time marks an SOS as pending.
        broadcast(Intent(app.packageName).setFlags(1).putExtra("sos", fixTime + 6000))
        fix(latitude = 55.8, accuracy = 150f)
        fix(latitude = 55.8, accuracy = 90f)
        // The 150 m fix is still refused; the 90 m one passes and carries the SOS flag.
        assertEquals(2, positions.size)
        assertTrue(positions.last().getParcelableExtra<Position>("position")!!.isSos)

        // Two seconds after the request any accuracy will do.
        broadcast(Intent(app.packageName).setFlags(1).putExtra("sos", fixTime + 3000))
        fix(latitude = 55.9, accuracy = 500f)
        fix(latitude = 55.9, accuracy = 500f)
        // Only one of the two 500 m fixes adds a position.
        assertEquals(3, positions.size)
    }

    @Test
    fun fixesKeepComingAfterAProviderIsSwitchedOffAndOn() {
        val positions = startLocation()
        fix()
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Switching GPS off and on must not leave the provider without updates.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        idle()
        fix(latitude = 55.76)
        assertEquals(2, positions.size)
    }

    @Test
    fun thinningKeepsFixesThatMovedOrTurned() {
        val positions = startLocation()
        fix(speed = 0.5f)
        // Slow: kept only beyond 50 m (0.0003 degrees of latitude are about 33 m).
        fix(latitude = 55.7503, speed = 0.5f)
        // 0.0006 degrees, about 67 m from the kept fix, is over 50 m, so this fix is kept.
        fix(latitude = 55.7506, speed = 0.5f)
        // Moving: kept for a change of speed over 1 m/s or of course over 15 degrees.
        fix(latitude = 55.7506, speed = 10f)
        // A 0.5 m/s change and a 10-degree course stay within both limits of the kept fix, so this
        // one is dropped.
        fix(latitude = 55.7507, speed = 10.5f, bearing = 10f)
        // A course of 30 degrees is more than 15 degrees from the kept fix's course, so this fix
        // is kept.
        fix(latitude = 55.7508, speed = 10.5f, bearing = 30f)
        assertEquals(listOf(55.75, 55.7506, 55.7506, 55.7508),
                positions.map { it.getParcelableExtra<Position>("position")!!.latitude })
    }

    @Test
    fun positionParcelKeepsEveryField() {
        val position = Position().apply {
            time = 12345; latitude = 1.5; longitude = 2.5; altitude = 3.0; speed = 4f; bearing = 5f
            provider = "gps"; setSend(true); isSos = true; isAssist = true
        }
        val parcel = Parcel.obtain()
        position.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The positions are compared through toString, so equal strings mean every field came
        // back.
        assertEquals(position.toString(), Position.CREATOR.createFromParcel(parcel).toString())
    }

    @Test
    fun locationConversionKeepsWholeSecondsAndRoundsAltitude() {
        val location = Location("gps").apply {
            time = 12345678; latitude = 1.5; longitude = 2.5; altitude = 152.6; speed = 4f; bearing = 5f
        }
        val position = Position.fromLocation(location)
        // 12345678 ms becomes 12345 s: the 678 ms are cut off, not rounded.
        assertEquals(12345L, position.time)
        // An altitude of 152.6 rounds to 153.
        assertEquals(153.0, position.altitude, 0.0)
        val back = Position.toLocation(position)
        // Back in milliseconds the cut part stays lost, giving 12345000.
        assertEquals(12345000L, back.time)
        assertEquals(listOf(1.5, 2.5, 153.0, 4.0, 5.0), listOf(back.latitude, back.longitude, back.altitude,
                back.speed.toDouble(), back.bearing.toDouble()))
        assertEquals("gps", back.provider)
    }
}
