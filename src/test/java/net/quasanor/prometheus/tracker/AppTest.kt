/*
 * Runs the whole app under Robolectric and checks how it behaves at start and on system events:
 * settings and tabs after launch, the PIN dialog, the md5 helper, the restart after an app update
 * and the daily log files. The tests act through the real activity, broadcasts and preferences,
 * and read results back from views, toasts, shadows and files.
 */
package net.quasanor.prometheus.tracker

import android.content.Intent
import android.os.Environment
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.widget.EditText

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import net.quasanor.prometheus.gelios_tracker_core.MainService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.slf4j.LoggerFactory

/**
 * setup() takes the activity through create, start and resume, so its views exist when a test
 * reads them.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.tabTitles() = findViewById<TabLayout>(R.id.tabs).let { tabs ->
    (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
}

@RunWith(RobolectricTestRunner::class)
class AppTest : TrackerTest() {

    @Test
    fun launchReadiesTheAppAndShowsThreeTabs() {
        // toInt throws unless the generated id is a decimal number, so this checks its format as
        // well as its range.
        assertTrue(MainPref.uniqueId.toInt() in 0 until 268435455)
        // Flags 8 with session "opened" is the session broadcast that NotifyService turns into
        // networkStatus.
        broadcast(Intent(app.packageName).setFlags(8).putExtra("session", "opened"))
        assertTrue(MainPref.networkStatus)

        assertEquals(listOf(R.string.last_location, R.string.messages, R.string.history).map { app.getString(it) },
                launch().tabTitles())
    }

    @Test
    fun wrongPinShowsWrongPassAndKeepsSettingsHidden() {
        val activity = launch()
        activity.findViewById<Toolbar>(R.id.toolbar).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.uniqueId)!!.setText("1234")
        // idle runs the queued work so the toast exists before it is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(app.getString(R.string.wrong_pass), ShadowToast.getTextOfLatestToast())
        assertFalse(MainPref.showSettings)
        assertEquals(3, activity.tabTitles().size)
    }

    @Test
    fun md5PadsEachByteToTwoDigits() {
        // Both digests start with a zero digit, so a byte below 16 written without padding would
        // leave fewer than 32 characters.
        assertEquals("0000000018e6137ac2caab16074784a6", MainActivity.md5("jk8ssl"))
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MainActivity.md5("a"))
    }

    @Test
    fun updatedAppRestartsOrStopsTheServiceAsTheSwitchSays() {
        MainPref.switchService = true
        // With the switch on, the service is started again with the stored id, host and port.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        idle()
        val restart = shadowOf(app).nextStartedService
        assertEquals(MainService::class.java.name, restart.component!!.className)
        assertEquals(MainPref.uniqueId, restart.getStringExtra("uid"))
        assertEquals(MainPref.host, restart.getStringExtra("host"))
        assertEquals(MainPref.port, restart.getIntExtra("port", 0))

        MainPref.switchService = false
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        idle()
        // With the switch off, the service is still started, but only to receive the stop flag.
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("stop", false))
    }

    @Test
    fun logGoesToTheDaysFileAndLogcatAndFiveDaysAreKept() {
        val dir = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
            Environment.getExternalStorageDirectory() else app.filesDir
        val day = SimpleDateFormat("yyyy-MM-dd")
        // Files for 1 to 8 days back, named by day in the same format the test later uses to find
        // today's file.
        val old = (1..8).map { File(dir, day.format(Date(System.currentTimeMillis() - it * 86400000L)) + ".log") }
        old.forEach { it.writeText("old") }
        // Started again, as at the next launch, it cleans the history.
        MainApp::class.java.getDeclaredMethod("initLoggerSystem").apply { isAccessible = true }.invoke(app)

        LoggerFactory.getLogger("AppTest").info("today's line")
        assertTrue(File(dir, day.format(Date()) + ".log").readText().contains("today's line"))
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("today's line") })
        // The cleaning can finish after the call returns, so the test waits until five files are
        // left.
        idleUntil { old.count { it.exists() } == 5 }
        // The five kept are the newest, from 1 to 5 days ago; those 6 to 8 days old are gone.
        assertTrue(old.take(5).all { it.exists() })
    }
}
