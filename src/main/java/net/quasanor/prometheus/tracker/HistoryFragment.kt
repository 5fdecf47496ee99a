/*
 * Shows two counters for positions from the last 24 hours in the default Realm: how many are
 * marked sent and how many are not. The Realm instance is opened in onCreateView and closed in
 * onDestroyView, so the queries only run while a view exists. onResume first fills both counters
 * from the database and then subscribes to local broadcasts that carry newer counts, and onPause
 * drops that subscription.
 */
package net.quasanor.prometheus.tracker

import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cantrowitz.rxbroadcast.RxBroadcast

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.realm.Realm

import net.quasanor.prometheus.gelios_tracker_core.MainService
import net.quasanor.prometheus.gelios_tracker_core.model.Position

import org.slf4j.LoggerFactory

class HistoryFragment : Fragment() {
    /**
     * Lives from onCreateView to onDestroyView and is null before the first view is created.
     */
    private var storage: Realm? = null
    /**
     * Starts as an already disposed handle, so stopBroadcastProvider can check isDisposed before
     * any subscription has been made.
     */
    private var subscriptionBroadcastProvider: Disposable = Disposables.disposed()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        storage = Realm.getDefaultInstance()
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        storage?.close()
    }

    override fun onResume() {
        super.onResume()
        showLastStorage()
        startBroadcastProvider()
    }

    override fun onPause() {
        stopBroadcastProvider()
        super.onPause()
    }

    private fun showLastStorage() {
        try {
            // The cutoff is seconds since the epoch minus 86400, which assumes the time field
            // holds seconds; with now at 100000 s the query counts records whose time is above
            // 13600. Any exception, such as a null storage or view, is swallowed and the counters
            // keep their previous text.
            val blackCount = storage!!.where(Position::class.java)
                    .greaterThan("time", System.currentTimeMillis() / 1000 - 24 * 60 * 60)
                    .equalTo("isSend", false)
                    .count()
            val sendedCount = storage!!.where(Position::class.java)
                    .greaterThan("time", System.currentTimeMillis() / 1000 - 24 * 60 * 60)
                    .equalTo("isSend", true)
                    .count()
            view!!.findViewById<TextView>(R.id.text_messages_counter).text = sendedCount.toString()
            view!!.findViewById<TextView>(R.id.text_blackbox_counter).text = blackCount.toString()
        } catch (ignore: Exception) {
        }
    }

    private fun startBroadcastProvider() {
        // Only local broadcasts whose action equals the package name reach this handler, the same
        // filter that MainActivity and MainApp use.
        subscriptionBroadcastProvider = RxBroadcast.fromLocalBroadcast(context, IntentFilter(context!!.packageName))
                .subscribe({ intent ->
                    // flag 4 marks history counter updates
                    if (intent.flags == MainService.STORAGE_PROVIDER) {

                        // Each count extra is optional and applied on its own, so one intent may
                        // refresh one counter and leave the other untouched.
                        if (intent.hasExtra("bboxCount")) {
                            view!!.findViewById<TextView>(R.id.text_blackbox_counter).text = intent.getLongExtra("bboxCount", 0L).toString()
                        }

                        if (intent.hasExtra("sendCount")) {
                            view!!.findViewById<TextView>(R.id.text_messages_counter).text = intent.getLongExtra("sendCount", 0L).toString()
                        }

                    }
                }, { throwable ->
                    logger.error(throwable.message)
                })
    }

    private fun stopBroadcastProvider() {
        // Checking isDisposed first lets onPause run even when no subscription was started.
        if (!subscriptionBroadcastProvider.isDisposed) {
            subscriptionBroadcastProvider.dispose()
        }
    }

    companion object {

        val logger = LoggerFactory.getLogger(HistoryFragment::class.java.simpleName)

        /**
         * Exposes newInstance as a static method to Java callers; the fragment takes no arguments.
         */
        @JvmStatic
        fun newInstance() = HistoryFragment()
    }
}
