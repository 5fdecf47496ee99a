/*
 * Sets up app-wide services once at process start, in an order later code depends on: preferences
 * first, then logging, then Realm's default configuration, then a one-time random id, and finally
 * a local broadcast receiver. The Realm configuration set here is what Realm.getDefaultInstance()
 * returns elsewhere, as in HistoryFragment. Log output goes both to a daily rolling file and to
 * logcat.
 */
package net.quasanor.prometheus.tracker

import android.content.IntentFilter
import android.os.Environment
import android.support.multidex.MultiDexApplication
import android.support.v4.content.LocalBroadcastManager

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy

import com.chibatching.kotpref.Kotpref

import io.realm.Realm
import io.realm.RealmConfiguration

import java.util.Random

import net.quasanor.prometheus.gelios_tracker_core.model.TrackerModule

import org.slf4j.LoggerFactory

class MainApp : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        // Must run before MainPref is read below.
        Kotpref.init(baseContext)

        initLoggerSystem()

        Realm.init(baseContext)
        Realm.setDefaultConfiguration(RealmConfiguration
                .Builder()
                .deleteRealmIfMigrationNeeded()
                .modules(TrackerModule())
                .build())

        // The id is generated only while it is empty, so it persists across launches; nextInt
        // yields a value from 0 to 268435454.
        if (MainPref.uniqueId == "") {
            MainPref.uniqueId = Random().nextInt(268435455).toString()
        }

        // Registered on the application context with the package-name action that the activity and
        // fragment broadcasts use.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(NotifyService(),
                IntentFilter(packageName)
        )

    }

    private fun initLoggerSystem() {
        val loggerFactory = LoggerFactory.getILoggerFactory() as LoggerContext
        // Reset drops any previously loaded logback configuration, so only the two appenders added
        // below remain.
        loggerFactory.reset()

        val patternEncoder = PatternLayoutEncoder()
        patternEncoder.context = loggerFactory
        patternEncoder.pattern = "%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"
        patternEncoder.start()


        val rollingFileAppender = RollingFileAppender<ILoggingEvent>()
        rollingFileAppender.context = loggerFactory


        val isSDCardPresent = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()


        val rollingPolicy = TimeBasedRollingPolicy<Any>()
        // When external storage is mounted, log files go to its root; otherwise they go to the
        // internal files directory. The %d pattern names one file per day.
        if (isSDCardPresent) {
            rollingPolicy.fileNamePattern = Environment.getExternalStorageDirectory()?.path + "/%d{yyyy-MM-dd}.log"
        } else {
            rollingPolicy.fileNamePattern = filesDir.path + "/%d{yyyy-MM-dd}.log"
        }

        // Five daily files are kept, and older ones are removed at startup as well as at rollover.
        rollingPolicy.maxHistory = 5
        rollingPolicy.setCleanHistoryOnStart(true)
        rollingPolicy.setParent(rollingFileAppender)
        rollingPolicy.context = loggerFactory
        rollingPolicy.start()

        rollingFileAppender.rollingPolicy = rollingPolicy
        rollingFileAppender.encoder = patternEncoder
        // Each component gets the context before start, and the appender is started only after its
        // policy and encoder are attached.
        rollingFileAppender.start()

        val logcatEncoder = PatternLayoutEncoder()
        logcatEncoder.context = loggerFactory
        logcatEncoder.pattern = "[%thread] %msg%n"
        logcatEncoder.start()

        val logcatTagAppender = LogcatAppender()
        logcatTagAppender.context = loggerFactory
        logcatTagAppender.encoder = logcatEncoder
        logcatTagAppender.start()

        val rootLogger = LoggerFactory.getLogger("ROOT") as Logger
        // ALL passes every event, including debug calls such as MainActivity's onStart, to both
        // appenders.
        rootLogger.level = Level.ALL
        rootLogger.addAppender(rollingFileAppender)
        rootLogger.addAppender(logcatTagAppender)

    }

}
