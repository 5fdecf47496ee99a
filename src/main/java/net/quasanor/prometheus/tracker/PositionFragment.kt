/*
 * Shows the newest stored position and the network session state, and lets the user send SOS or
 * assist requests to the tracking service. A Realm instance is open from onCreateView until
 * onDestroyView, and onResume reads the newest Position from it. While the fragment is resumed, it
 * subscribes to local broadcasts whose action is the app package name. Intent flags tell position
 * updates apart from network session changes. The SOS and assist buttons send local broadcasts on
 * that same action with the BROADCAST_PROVIDER flag. They only send when MainPref.switchService is
 * on; otherwise they show a toast.
 */
package net.quasanor.prometheus.tracker

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.AppCompatButton
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import com.cantrowitz.rxbroadcast.RxBroadcast

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Date

import net.quasanor.prometheus.gelios_tracker_core.MainService
import net.quasanor.prometheus.gelios_tracker_core.model.Position

import org.slf4j.LoggerFactory

class PositionFragment : Fragment() {

    private var param1: String? = null

    private var storage: Realm? = null
    /**
     * The subscription starts out already disposed, so stopBroadcastProvider can run before any
     * subscription exists without a null check.
     */
    private var subscriptionBroadcastProvider: Disposable = Disposables.disposed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Realm is opened here and closed in onDestroyView, so storage is only usable while the
        // view exists.
        storage = Realm.getDefaultInstance()
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_position, container, false)
    }

    override fun onDestroyView() {
        storage?.close()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        view!!.findViewById<CheckBox>(R.id.cb_status).isChecked = MainPref.networkStatus

        view!!.findViewById<AppCompatButton>(R.id.callSos).setOnClickListener {
            sendSos()
        }
        view!!.findViewById<AppCompatButton>(R.id.callAssist).setOnClickListener {
            sendAssist()
        }
    }

    override fun onResume() {
        super.onResume()

        // Results are sorted by ascending time, so last() gives the newest stored position.
        val results = storage!!.where(Position::class.java).sort("time").findAll()
        if (results.size > 0) {
            showLastPosition(results.last()!!)
        }
        startBroadcastProvider()
    }

    override fun onPause() {
        super.onPause()
        stopBroadcastProvider()
    }


    private fun showLastPosition(position: Position) {
        try {
            // position.time is multiplied by 1000 because Date takes milliseconds; a time of
            // 1700000000 becomes 1700000000000 ms.
            view!!.findViewById<TextView>(R.id.text_time).text = SimpleDateFormat.getDateTimeInstance()
                    .format(Date(position.time * 1000))
            view!!.findViewById<TextView>(R.id.text_latitude).text = position.latitude.toString()
            view!!.findViewById<TextView>(R.id.text_longitude).text = position.longitude.toString()
            view!!.findViewById<TextView>(R.id.text_altitude).text = Math.round(position.altitude).toString()
            // The factor 360/161 is about 2.236, so a speed of 10 shows as about 22.36 mph.
            view!!.findViewById<TextView>(R.id.text_speed).text = "${(position.speed * 360.0f / 161)} mph"
            view!!.findViewById<TextView>(R.id.text_course).text = position.bearing.toString()
        } catch (e: Exception) {
        }
        // The status checkbox is refreshed from MainPref even when filling the text fields threw,
        // because the empty catch above swallows that error.
        view!!.findViewById<CheckBox>(R.id.cb_status).isChecked = MainPref.networkStatus
    }

    private fun startBroadcastProvider() {
        // The filter matches on the package name as the action, which is the same action sendSos
        // and sendAssist use, so the flags decide what each intent means.
        subscriptionBroadcastProvider =
                RxBroadcast.fromLocalBroadcast(context, IntentFilter(context?.packageName)).subscribe(
                        { intent ->
                            when (intent.flags) {
                                // position update
                                MainService.POSITION_PROVIDER -> {
                                    // A position broadcast without a "position" extra is ignored.
                                    if (intent.hasExtra("position")) {
                                        val position: Position = intent.getParcelableExtra("position")
                                        showLastPosition(position)
                                    }
                                }
                                // network session state change
                                MainService.NETWORK_PROVIDER -> {
                                    val session = intent.getStringExtra("session")
                                    if (session != null) {
                                        logger.debug("Changed network status: $session")
                                        // Any session value other than "opened" or "closed" leaves
                                        // the checkbox unchanged.
                                        when (session) {
                                            "opened" -> {
                                                view!!.findViewById<CheckBox>(R.id.cb_status).isChecked = true
                                            }
                                            "closed" -> {
                                                view!!.findViewById<CheckBox>(R.id.cb_status).isChecked = false
                                            }
                                        }
                                    }
                                }
                            }
                        },
                        { throwable ->
                            logger.error(throwable.message)
                        }
                )
    }


    private fun stopBroadcastProvider() {
        // Disposing stops delivery to this fragment after onPause, and onResume subscribes again.
        if (!subscriptionBroadcastProvider.isDisposed) {
            subscriptionBroadcastProvider.dispose()
        }
    }


    private fun sendSos() {
        // When the service switch is off, no broadcast is sent and the user only sees the toast.
        if (!MainPref.switchService){
            val toast = Toast.makeText(context, R.string.sos_msg_disabled, Toast.LENGTH_SHORT)
            toast.view?.setBackgroundResource(R.drawable.bg_sos_message)
            // The toast sits at the top, centred, pushed down by one eighth of the screen height,
            // so 240 px on a 1920 px tall screen.
            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, resources.displayMetrics.heightPixels / 8)
            toast.show()
            return
        }

        // The "sos" extra carries the current time in milliseconds.
        val intent = Intent(context?.packageName)
                .setFlags(MainService.BROADCAST_PROVIDER)
                .putExtra("sos", System.currentTimeMillis())

        LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)

    }

    private fun sendAssist() {
        if (!MainPref.switchService){
            val toast = Toast.makeText(context, R.string.assist_msg_disabled, Toast.LENGTH_SHORT)
            toast.view?.setBackgroundResource(R.drawable.bg_sos_message)
            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, resources.displayMetrics.heightPixels / 8)
            toast.show()
            return
        }


        // An assist request carries both "assist" and "sos" extras, each set to the current time
        // in milliseconds.
        val intent = Intent(context?.packageName)
                .setFlags(MainService.BROADCAST_PROVIDER)
                .putExtra("assist", System.currentTimeMillis())
                .putExtra("sos", System.currentTimeMillis())

        LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)

    }

    companion object {
        internal val logger = LoggerFactory.getLogger(PositionFragment::class.java.simpleName)

        private const val ARG_PARAM1 = "param1"

        @JvmStatic
        fun newInstance() = PositionFragment()

        /**
         * param1 is stored in the fragment arguments so that onCreate can read it back into the
         * param1 field.
         */
        fun newInstance(param1: String) =
                PositionFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                    }
                }
    }
}
