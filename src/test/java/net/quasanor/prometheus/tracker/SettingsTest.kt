/*
 * Checks the Settings tab's controls with MainActivity launched and settings shown: the tracker
 * and black-box switches, the device id dialog and the interval spinner. For each control it
 * checks the preference saved and the permission or input check that guards it. It also checks the
 * MainService start intent sent, with its host, port, uid, bbox or stop extras, and the toast
 * shown.
 */
package net.quasanor.prometheus.tracker

import android.Manifest
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import net.quasanor.prometheus.gelios_tracker_core.MainService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Settings tab, behind the PIN: each test starts as a correct PIN leaves it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : TrackerTest() {

    @Before
    fun showSettings() {
        MainPref.showSettings = true
    }

    /**
     * Clicks, then runs the looper, so any work the click posted is done before the asserts.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<TextView>(id).performClick()
        idle()
    }

    /**
     * Drains the queue of started services and keeps the last MainService start, so each call sees
     * only the starts made since the previous call; if there are none, last throws.
     */
    private fun startedMainService(): Intent = generateSequence { shadowOf(app).nextStartedService }
            .last { it.component!!.className == MainService::class.java.name }

    @Test
    fun trackerSwitchStartsAndStopsTheServiceWithLocationPermission() {
        grantLocation()
        val activity = launch()
        assertEquals(4, activity.tabTitles().size)

        activity.click(R.id.switch_tracker)
        assertTrue(MainPref.switchService)
        val start = startedMainService()
        assertEquals(MainPref.host, start.getStringExtra("host"))
        assertEquals(MainPref.port, start.getIntExtra("port", 0))
        assertEquals(MainPref.uniqueId, start.getStringExtra("uid"))
        assertEquals(app.getString(R.string.service_started), ShadowToast.getTextOfLatestToast())

        activity.click(R.id.switch_tracker)
        assertFalse(MainPref.switchService)
        // Switching off sends a MainService start that carries the stop extra.
        assertTrue(startedMainService().getBooleanExtra("stop", false))
        assertEquals(app.getString(R.string.service_stopped), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun trackerSwitchGoesBackOffWithoutLocationPermission() {
        val activity = launch()
        // No location permission was granted in this test, so the click is refused.
        activity.click(R.id.switch_tracker)

        assertFalse(activity.findViewById<SwitchCompat>(R.id.switch_tracker).isChecked)
        assertFalse(MainPref.switchService)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(app.getString(R.string.location_permission_rejected), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blackBoxSwitchNeedsStoragePermissionAndReachesTheService() {
        // With the tracker on, turning the black box on sends a MainService start with bbox set to
        // true.
        MainPref.switchService = true
        val activity = launch()
        activity.click(R.id.switch_blackbox)
        assertFalse(activity.findViewById<SwitchCompat>(R.id.switch_blackbox).isChecked)
        assertFalse(MainPref.switchBlackBox)
        // This toast text is a literal, not a string resource.
        assertEquals("Write external storage denied", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.click(R.id.switch_blackbox)
        assertTrue(MainPref.switchBlackBox)
        assertTrue(startedMainService().getBooleanExtra("bbox", false))
    }

    @Test
    fun deviceIdDialogKeepsEmptyInputOpenAndSavesANewId() {
        // With the tracker on, saving a new id sends a MainService start with the new uid.
        MainPref.switchService = true
        val activity = launch()
        activity.click(R.id.text_device_id)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = dialog.findViewById<EditText>(R.id.uniqueId)!!
        assertEquals(MainPref.uniqueId, input.text.toString())

        // Empty input leaves the dialog open and keeps the old id.
        input.setText("")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)

        input.setText("777")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("777", MainPref.uniqueId)
        assertEquals("777", activity.findViewById<TextView>(R.id.text_device_id).text.toString())
        assertEquals("777", startedMainService().getStringExtra("uid"))
    }

    @Test
    fun intervalIsSavedInSecondsAndRestartsTheRunningLocationUpdates() {
        // The service is running before the activity starts, so the spinner change must reach a
        // provider that is already running.
        val service = startTracking(server()).get()
        val activity = launch()
        val values = app.resources.getIntArray(R.array.intervals_values)
        val spinner = activity.findViewById<Spinner>(R.id.interval_spinner)
        // Each spinner label has a value in seconds at the same index.
        assertEquals(app.resources.getStringArray(R.array.intervals_strings).size, values.size)

        // Selecting the entry whose value is 10 saves 10 under i_update and sets the running
        // provider to 10000 ms, with the automatic interval off.
        spinner.setSelection(values.indexOf(10))
        idle()
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(app).getInt("i_update", -1))
        val provider = service.locationProvider()
        assertEquals(10000L, provider.currentInterval)
        assertFalse(provider.isAutoIntervalSettings)
    }
}
