/*
 * Launches MainActivity over positions stored in Realm and a tracking service fed by the test
 * server. It checks what the Position and History tabs show and which toasts the SOS and assist
 * clicks raise.
 */
package net.quasanor.prometheus.tracker

import android.widget.CheckBox
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The Position and History tabs. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : TrackerTest() {

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun positionTabShowsTheNewestPositionAndTheConnection() {
        // Only the newest stored time, 1700000000 s, reaches the tab, formatted as a date from its
        // seconds times 1000; altitude 152.6 is rounded to 153.
        store(position(1000), position(1700000000).apply { altitude = 152.6; bearing = 90f })
        val activity = launch()
        assertEquals(SimpleDateFormat.getDateTimeInstance().format(Date(1700000000000)), activity.text(R.id.text_time))
        assertEquals("153", activity.text(R.id.text_altitude))
        assertEquals("90.0", activity.text(R.id.text_course))

        startTracking(server())
        assertTrue(activity.findViewById<CheckBox>(R.id.cb_status).isChecked)
        fix(latitude = 55.8, speed = 10f)
        assertEquals("55.8", activity.text(R.id.text_latitude))
        assertEquals("37.62", activity.text(R.id.text_longitude))
        // A fix speed of 10 is shown multiplied by 360/161, about 22.36, with a mph suffix.
        assertEquals("${10f * 360f / 161} mph", activity.text(R.id.text_speed))
    }

    @Test
    fun sosAndAssistNeedTheTrackerOn() {
        // MainPref.switchService is left off here, so both buttons only show a toast.
        val activity = launch()
        activity.findViewById<TextView>(R.id.callSos).performClick()
        assertEquals(app.getString(R.string.sos_msg_disabled), ShadowToast.getTextOfLatestToast())
        activity.findViewById<TextView>(R.id.callAssist).performClick()
        assertEquals(app.getString(R.string.assist_msg_disabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun confirmedSosShowsSosSentAndUnconfirmedShowsNothing() {
        MainPref.switchService = true
        val activity = launch()
        val server = server()
        startTracking(server)

        activity.findViewById<TextView>(R.id.callAssist).performClick()
        fix()
        idleUntil { server.received("#D#").size == 1 }
        val assist = server.received("#D#")[0]
        assertTrue(assist.endsWith(";1;1"))
        server.send("#AD#${idOf(assist)};0")
        // No condition marks that the answer was handled, so the socket thread gets a fixed 200 ms
        // before the looper runs and the toast count is read.
        Thread.sleep(200)
        idle()
        assertEquals(0, ShadowToast.shownToastCount())

        activity.findViewById<TextView>(R.id.callSos).performClick()
        fix()
        idleUntil { server.received("#D#").size == 2 }
        val sos = server.received("#D#")[1]
        assertTrue(sos.endsWith(";1;0"))
        server.send("#AD#${idOf(sos)};1")
        idleUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals(app.getString(R.string.sos_msg_sent), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun historyCountsTheLastDaysPositionsAsTheServiceReportsThem() {
        val now = System.currentTimeMillis() / 1000
        // Ages are in seconds: the sent position counts as a message, the unsent one 50 s old
        // counts as black box, and the one 90000 s old, more than a day, counts in neither.
        store(position(now - 100, isSend = true), position(now - 50), position(now - 90000))
        val activity = launch()
        assertEquals("1", activity.text(R.id.text_messages_counter))
        assertEquals("1", activity.text(R.id.text_blackbox_counter))

        startService(serviceIntent(server(), bbox = true))
        store(position(now - 40), position(now - 30))
        // The counters change only after the running service, started with the black box on,
        // reports the two new unsent positions, which gives 3.
        advance(10000)
        assertEquals("1", activity.text(R.id.text_messages_counter))
        assertEquals("3", activity.text(R.id.text_blackbox_counter))
    }
}
