package net.quasanor.prometheus.tracker

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import io.realm.Realm

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import net.quasanor.prometheus.gelios_tracker_core.LocationProvider
import net.quasanor.prometheus.gelios_tracker_core.MainService
import net.quasanor.prometheus.gelios_tracker_core.model.Position

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * What the tests share: RxJava's computation scheduler and the main looper's clock, which the
 * tests step; a tracking server on this machine; fixes from the emulated GPS; and the clean-up of
 * what outlives one test in Robolectric's class loader (settings, the broadcast manager,
 * the file provider's roots).
 */
abstract class TrackerTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val scheduler = TestScheduler()
    private val servers = mutableListOf<TestServer>()
    /** The time of the last fix. */
    var fixTime = System.currentTimeMillis()

    @Before
    fun useTestScheduler() {
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        // Network state is watched from the moment a provider starts.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun cleanUp() {
        servers.forEach { it.close() }
        MainPref.clear()
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        RxJavaPlugins.reset()
    }

    fun server() = TestServer().also { servers += it }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Steps both clocks. */
    fun advance(ms: Long) {
        idle()
        scheduler.advanceTimeBy(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    }

    /** Runs what is due on the main looper until the condition holds; threads run meanwhile. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            idle()
        }
    }

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)

    fun serviceIntent(server: TestServer, bbox: Boolean = false): Intent = Intent(app, MainService::class.java)
            .putExtra("host", "127.0.0.1").putExtra("port", server.port)
            .putExtra("uid", "42").putExtra("bbox", bbox)

    fun startService(intent: Intent): ServiceController<MainService> =
            Robolectric.buildService(MainService::class.java, intent).create().startCommand(0, 1)

    /** Starts tracking and gives the first fix, which opens the session. */
    fun startTracking(server: TestServer, bbox: Boolean = false): ServiceController<MainService> {
        grantLocation()
        val service = startService(serviceIntent(server, bbox))
        fix()
        idleUntil { server.received("#L#").isNotEmpty() }
        return service
    }

    /** A fix 3 s after the one before, as the GPS gives it. */
    fun fix(latitude: Double = 55.75, longitude: Double = 37.62, speed: Float = 3f, accuracy: Float = 5f,
            bearing: Float = 0f) {
        advance(3000)
        fixTime += 3000
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.speed = speed
            it.accuracy = accuracy
            it.bearing = bearing
            it.time = fixTime
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    fun storedPositions(): List<Position> = Realm.getDefaultInstance().where(Position::class.java).sort("time").findAll()

    fun position(time: Long, isSend: Boolean = false) = Position().apply {
        this.time = time
        latitude = 55.75
        longitude = 37.62
        setSend(isSend)
    }

    fun store(vararg objects: Any) = Realm.getDefaultInstance().executeTransaction { realm ->
        objects.forEach { realm.copyToRealmOrUpdate(it) }
    }

    /** Records the app's broadcasts that carry these flags. */
    fun received(flags: Int): MutableList<Intent> = mutableListOf<Intent>().also { intents ->
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.flags == flags) intents.add(intent)
            }
        }, IntentFilter(app.packageName))
    }

    fun broadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
        idle()
    }
}

/** The id that a packet from the device starts with: '#D#id;...', '#B#id|...'. */
fun idOf(packet: String) = packet.substring(packet.indexOf('#', 1) + 1).substringBefore(';').substringBefore('|').toLong()

/** The service's location provider, which it keeps to itself. */
fun MainService.locationProvider() = MainService::class.java.getDeclaredField("locationProvider")
        .apply { isAccessible = true }.get(this) as LocationProvider

/**
 * A tracking server on this machine for one device: it records each line that it gets and the
 * size of the raw bytes after each photo header, and a test answers with [send].
 */
class TestServer : AutoCloseable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port get() = server.localPort
    val lines = CopyOnWriteArrayList<String>()
    val photoParts = CopyOnWriteArrayList<Int>()
    @Volatile var socket: Socket? = null
    @Volatile var closedByDevice = false

    init {
        Thread {
            try {
                while (true) {
                    val s = server.accept()
                    socket = s
                    closedByDevice = false
                    val input = s.getInputStream()
                    while (true) {
                        val line = StringBuilder()
                        var b = input.read()
                        while (b != -1 && b != '\n'.code) {
                            line.append(b.toChar())
                            b = input.read()
                        }
                        if (b == -1) break
                        val text = line.toString().trimEnd('\r')
                        if (text.startsWith("#I#")) {
                            photoParts.add(input.readNBytes(text.substring(3).substringBefore(';').toInt()).size)
                        }
                        lines.add(text)
                    }
                    closedByDevice = true
                }
            } catch (ignore: Exception) {
            }
        }.apply { isDaemon = true }.start()
    }

    fun send(line: String) = socket!!.getOutputStream().run {
        write("$line\r\n".toByteArray())
        flush()
    }

    fun received(prefix: String) = lines.filter { it.startsWith(prefix) }

    override fun close() {
        socket?.close()
        server.close()
    }
}
