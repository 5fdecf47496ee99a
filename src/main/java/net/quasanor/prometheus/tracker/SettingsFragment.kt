/*
 * Ties the settings screen to MainPref and MainService. onStart fills two switches, a device-id
 * label and an interval spinner from stored values, then writes user changes back. Each switch
 * toggle first passes through a runtime-permission request, and a denial turns the switch back
 * off. Switch and id changes call notifyMainService, which sends the whole configuration to the
 * service; the interval goes to default SharedPreferences plus a local broadcast. Switch
 * subscriptions share one CompositeDisposable that onStop clears and onStart refills.
 */
package net.quasanor.prometheus.tracker

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.jakewharton.rxbinding3.widget.checkedChanges
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.CompositeDisposable

import net.quasanor.prometheus.gelios_tracker_core.MainService

import org.slf4j.LoggerFactory

class SettingsFragment : Fragment(), UniqueIdDialogFragment.OnChangeUniqueIdListener {

    /**
     * Cleared rather than disposed in onStop, so the same container can accept new subscriptions
     * on the next onStart.
     */
    private var viewCompositeSubscription = CompositeDisposable()
    /**
     * Built on the first tap of the id label and reused until onPause drops it, so a rebuilt
     * dialog starts from the label's current text.
     */
    private var settingIdDialog: Dialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Set before subscribing: checkedChanges emits the current state on subscribe, and skip(1)
        // drops it, so restoring the stored value neither requests permission nor notifies the
        // service.
        requireView().findViewById<SwitchCompat>(R.id.switch_tracker).isChecked = MainPref.switchService
        viewCompositeSubscription.add(requireView().findViewById<SwitchCompat>(R.id.switch_tracker)
                .checkedChanges()
                .skip(1)
                .compose(RxPermissions(this)
                        .ensure(Manifest.permission.ACCESS_FINE_LOCATION))
                .subscribe {
                    val msg = if (it) {
                        MainPref.switchService = requireView().findViewById<SwitchCompat>(R.id.switch_tracker).isChecked
                        notifyMainService()

                        if (MainPref.switchService) getString(R.string.service_started)
                        else getString(R.string.service_stopped)
                    } else {
                        // On denial MainPref is not written; only the view is forced off.
                        requireView().findViewById<SwitchCompat>(R.id.switch_tracker).isChecked = false
                        getString(R.string.location_permission_rejected)
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                })

        requireView().findViewById<SwitchCompat>(R.id.switch_blackbox).isChecked = MainPref.switchBlackBox
        viewCompositeSubscription.add(requireView().findViewById<SwitchCompat>(R.id.switch_blackbox)
                .checkedChanges()
                .skip(1)
                .compose(RxPermissions(this)
                        .ensure(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                .subscribe {
                    if (it) {
                        MainPref.switchBlackBox = requireView().findViewById<SwitchCompat>(R.id.switch_blackbox).isChecked
                        notifyMainService()
                    } else {
                        requireView().findViewById<SwitchCompat>(R.id.switch_blackbox).isChecked = false
                        Toast.makeText(context, "Write external storage denied", Toast.LENGTH_SHORT).show()
                    }
                })

        requireView().findViewById<TextView>(R.id.text_device_id).text = MainPref.uniqueId
        requireView().findViewById<TextView>(R.id.text_device_id).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (settingIdDialog == null) {
                    // This fragment is the listener, so OK in the dialog lands in
                    // onChangeUniqueId.
                    settingIdDialog = UniqueIdDialogFragment.newInstance(context!!,
                            requireView().findViewById<TextView>(R.id.text_device_id).text.toString(), this@SettingsFragment)
                }
                settingIdDialog?.show()
            }
        })

        val intervalsStrs = resources.getStringArray(R.array.intervals_strings)
        val intervalsVals = resources.getIntArray(R.array.intervals_values)

        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, intervalsStrs)
        requireView().findViewById<Spinner>(R.id.interval_spinner).adapter = adapter
        requireView().findViewById<Spinner>(R.id.interval_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) { }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position indexes both arrays, so intervals_strings and intervals_values must be
                // parallel; position 2 shows the third label and stores the third value.
                val value = intervalsVals[position]

                // commit writes synchronously, so the value is stored before the broadcast below
                // goes out.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt(MainService.GPS_UPDATE_INTERVAL, value).commit()

                // The action is the package name and the change is marked only by the intent
                // flags; the new value is not carried as an extra.
                val intent = Intent(this@SettingsFragment.context?.packageName).setFlags(MainService.UPDATE_INTERVAL_CHANGED)
                LocalBroadcastManager.getInstance(this@SettingsFragment.context!!).sendBroadcast(intent)
            }
        }

        // If no entry in intervalsVals equals the stored interval, the spinner keeps its default
        // selection.
        val savedInterval = PreferenceManager.getDefaultSharedPreferences(context).getInt(MainService.GPS_UPDATE_INTERVAL, 0)

        // An unsaved interval reads as 0, so it selects an entry only if intervals_values contains
        // 0.
        for (i in 0 until intervalsVals.size) {
            if (intervalsVals[i] == savedInterval) {
                requireView().findViewById<Spinner>(R.id.interval_spinner).setSelection(i)
                break
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.spinner_container).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<Spinner>(R.id.interval_spinner).performClick()
            }
        })
    }

    /**
     * Reached only with non-empty text from the unique-id dialog; the service is re-sent the full
     * configuration including the new id.
     */
    override fun onChangeUniqueId(uniqueId: String) {
        MainPref.uniqueId = uniqueId
        requireView().findViewById<TextView>(R.id.text_device_id).text = uniqueId
        notifyMainService()
    }

    /**
     * Every MainPref field travels as an extra, so the service gets a full configuration, not a
     * single change. With the service switch off, a separate intent carries only STOP_SERVICE, so
     * stopping is itself a start request handled by MainService; from API 26 (O)
     * startForegroundService is used in both cases.
     */
    private fun notifyMainService() {
        val intent = Intent(context, MainService::class.java)
                .putExtra("host", MainPref.host)
                .putExtra("port", MainPref.port)
                .putExtra("uid", MainPref.uniqueId)
                .putExtra("bbox", MainPref.switchBlackBox)
                .putExtra("interval", MainPref.interval)
                .putExtra("provider", MainPref.provider)
        if (MainPref.switchService) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context?.startService(intent)
            } else {
                context?.startForegroundService(intent)
            }
        } else {
            val sintent = Intent(context, MainService::class.java).putExtra(MainService.STOP_SERVICE, true)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context?.startService(sintent)
            } else {
                context?.startForegroundService(sintent)
            }
        }
    }

    override fun onStop() {
        // onStart subscribes to the switches again.
        viewCompositeSubscription.clear()
        super.onStop()
    }

    /**
     * Dismissing here keeps the dialog from outliving the fragment's window, and nulling it makes
     * the next tap build a fresh one.
     */
    override fun onPause() {
        super.onPause()

        if (settingIdDialog != null) {
            settingIdDialog?.dismiss()
            settingIdDialog = null
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(SettingsFragment::class.java.simpleName)

        @JvmStatic
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
