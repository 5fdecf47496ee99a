package net.quasanor.prometheus.tracker

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.SwitchCompat

import java.io.File
import java.util.concurrent.TimeUnit

import net.quasanor.prometheus.gelios_tracker_core.MainService

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric, its host here, as Android does: MainActivity is built from the
 * manifest, so MainApp runs first. The main looper then runs for -Dseconds (5 unless given), in
 * step with the wall clock, and the window is written to target/launcher.png. The README tells
 * how to start it and what -Dtrack, -Dlat, -Dlon, -Dtracker.host and -Dtracker.port do.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("tracker.host")?.let { MainPref.host = it }
        System.getProperty("tracker.port")?.let { MainPref.port = it.toInt() }
        val track = System.getProperty("track") == "true"
        if (track) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
            MainPref.showSettings = true
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (track && !MainPref.switchService) {
            activity.findViewById<SwitchCompat>(R.id.switch_tracker).performClick()
        }
        // The host starts the services that the app asks for.
        generateSequence { shadowOf(app).nextStartedService }
                .filter { it.component?.className == MainService::class.java.name }
                .forEach { Robolectric.buildService(MainService::class.java, it).create().startCommand(0, 1) }

        val looper = shadowOf(Looper.getMainLooper())
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val start = System.currentTimeMillis()
        val end = start + System.getProperty("seconds", "5").toLong() * 1000
        var fixes = 0
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            looper.idleFor(100, TimeUnit.MILLISECONDS)
            if (track && System.currentTimeMillis() - start >= fixes * 1000) {
                // Northward at 20 m/s.
                shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = System.getProperty("lat", "55.75").toDouble() + fixes * 0.00018
                    longitude = System.getProperty("lon", "37.62").toDouble()
                    accuracy = 5f
                    speed = 20f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                fixes++
            }
        }
        val window = activity.window.decorView
        // The host runs no state animations, so check marks are drawn as they are.
        window.jumpDrawablesToCurrentState()
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/launcher.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
