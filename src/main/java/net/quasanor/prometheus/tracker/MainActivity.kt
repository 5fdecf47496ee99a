/*
 * Hosts a tabbed ViewPager of position, chat, history and, optionally, settings pages, and the
 * toolbar title follows the selected page. A long press on the toolbar opens a PIN dialog.
 * onConfirmPin compares the MD5 hex digest of the entered PIN with a stored digest, and on a match
 * flips the persisted showSettings flag and rebuilds the adapter so the fourth tab appears or
 * disappears. Between onStart and onStop the activity listens to local broadcasts and shows a
 * toast near the top of the screen when a network update carries an sos or assist type.
 */
package net.quasanor.prometheus.tracker

import android.app.Dialog
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.cantrowitz.rxbroadcast.RxBroadcast

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlinx.android.synthetic.main.activity_main.*

import net.quasanor.prometheus.gelios_tracker_core.MainService

import org.slf4j.LoggerFactory

class MainActivity : AppCompatActivity(), ShowSettingsDialogFragment.OnChangeUniqueIdListener {

    /**
     * Kept so onPause can dismiss a PIN dialog that is still open.
     */
    private var settingIdDialog: Dialog? = null

    private var subscriptionBroadcastProvider: Disposable = Disposables.disposed()

    /**
     * The page count is fixed when the adapter is built from showSettings, so changing the flag
     * needs a new adapter, which setupTabs creates.
     */
    private class MyFragmentPagerAdapter(val context: Context, fm: FragmentManager, val showSettings: Boolean)
        : FragmentPagerAdapter(fm) {

        override fun getPageTitle(position: Int): CharSequence {

            // Positions outside 0..3 fall back to the app name as the title.
            return context.resources.getString(when (position) {

                0 -> R.string.last_location
                1 -> R.string.messages
                2 -> R.string.history
                3 -> R.string.settings

                else -> R.string.app_name
            })
        }

        override fun getItem(position: Int): Fragment {

            // getCount limits the pager to positions 0..2 or 0..3, so the null branch is not
            // reached through the pager.
            val fragment: Fragment? = when (position) {

                0 -> PositionFragment.newInstance("")
                1 -> ChatFragment.newInstance()
                2 -> HistoryFragment.newInstance()
                3 -> SettingsFragment.newInstance()

                else -> null
            }
            return fragment!!
        }

        override fun getCount(): Int {

            // Three pages leave out settings; four add SettingsFragment at index 3.
            return if (showSettings) 4 else 3
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)
        toolbar.setOnLongClickListener {
            // Returning true consumes the long click, so no other long-click handling runs.
            return@setOnLongClickListener switchSettings()
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Uses the adapter's titles, so the toolbar shows the same text as the tab label
                // source.
                toolbar.title = viewPager.adapter?.getPageTitle(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Runs on every scroll state change, so any open soft keyboard is hidden as soon
                // as a swipe starts.
                hideKeyboard()
            }

        })

        // The initial tab set comes from the persisted preference, so a settings tab unlocked
        // earlier is shown again on the next launch.
        setupTabs(MainPref.showSettings)

    }

    override fun onDestroy() {
        // Removes the anonymous listener, which holds references to this activity.
        viewPager.clearOnPageChangeListeners()
        super.onDestroy()
    }

    private fun setupTabs(showSettings: Boolean) {

        // A new adapter is built on every call, both at startup and after each correct PIN.
        val pagerAdapter = MyFragmentPagerAdapter(applicationContext, supportFragmentManager, showSettings)
        viewPager.adapter = pagerAdapter
        // Keeps every page alive off screen; with 4 pages the limit is 4, so no fragment is
        // destroyed while swiping.
        viewPager.offscreenPageLimit = pagerAdapter.count

        // setupWithViewPager rebuilds the tabs from the adapter, so the custom tab views must be
        // set again after it each time.
        tabs.setupWithViewPager(viewPager)
        tabs.getTabAt(0)?.setCustomView(R.layout.tab_last_location)
        tabs.getTabAt(1)?.setCustomView(R.layout.tab_messages)
        tabs.getTabAt(2)?.setCustomView(R.layout.tab_history)

        if (showSettings) {
            tabs.getTabAt(3)?.setCustomView(R.layout.tab_settings)
        }
    }

    private fun switchSettings(): Boolean {

        // The activity serves both as the dialog's context and as its OnChangeUniqueIdListener,
        // which receives onConfirmPin.
        settingIdDialog = ShowSettingsDialogFragment.newInstance(this, "", this)
        settingIdDialog?.show()
        return true
    }

    override fun onPause() {
        super.onPause()
        // Closes the dialog so it does not stay attached to a paused activity, and clears the
        // reference.
        settingIdDialog?.dismiss()
        settingIdDialog = null
    }

    override fun onConfirmPin(pin: String) {
        // Only a digest is compared. Each correct entry toggles the flag, so entering the right
        // PIN twice shows and then hides the settings tab.
        if ("b59c67bf196a4758191e42f76670ceba" == md5(pin)) {
            MainPref.showSettings = !MainPref.showSettings
            setupTabs(MainPref.showSettings)
        } else {
            Toast.makeText(this, R.string.wrong_pass, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart() {
        super.onStart()
        logger.debug("onStart")
        // Subscribing in onStart and disposing in onStop keeps the listener active only while the
        // activity is visible.
        startBroadcastProvider()
    }

    override fun onStop() {
        stopBroadcastProvider()
        super.onStop()
    }

    private fun startBroadcastProvider() {
        subscriptionBroadcastProvider = RxBroadcast.fromLocalBroadcast(this, IntentFilter(packageName))
                .subscribe({ intent ->
                    // flag 8 marks incoming message updates
                    if (intent.flags == MainService.NETWORK_PROVIDER) {

                        // Only the server's confirmations, which carry a type, can raise a toast.
                        if (intent.hasExtra("type")) {
                            // May be null, so both checks below test for null before comparing.
                            val type = intent.getStringExtra("type")


                            if (type != null && type == "sos") {
                                Toast.makeText(this, R.string.sos_msg_sent, Toast.LENGTH_SHORT).also {
                                    it.view?.setBackgroundResource(R.drawable.bg_sos_message)
                                    // The y offset is one eighth of the screen height; on a 1920
                                    // px tall screen the toast sits 240 px below the top.
                                    it.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0,
                                            (resources.displayMetrics.heightPixels / 8))
                                }.show()
                            }


                            if (type != null && type == "assist") {
                                // Shows the same string and styling as the sos case.
                                Toast.makeText(this, R.string.sos_msg_sent, Toast.LENGTH_SHORT).also {
                                    it.view?.setBackgroundResource(R.drawable.bg_sos_message)
                                    it.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0,
                                            (resources.displayMetrics.heightPixels / 8))
                                }.show()
                            }

                        }

                    }
                }, { throwable ->
                    logger.error(throwable.message)
                })
    }

    private fun stopBroadcastProvider() {
        // Checking isDisposed first makes a second call, or a call before any subscription, do
        // nothing.
        if (!subscriptionBroadcastProvider.isDisposed) {
            subscriptionBroadcastProvider.dispose()
        }
    }

    private fun hideKeyboard() {
        val view = this.currentFocus
        // Only a focused view has a window token to hide the keyboard from; with no focus nothing
        // happens.
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(MainActivity::class.java.simpleName)

        private fun createTabView(context: Context, tabLayoutId: Int): View {

            // Inflating with a null parent means the layout params on the XML root are not
            // applied.
            return LayoutInflater.from(context).inflate(tabLayoutId, null)
        }

        /**
         * Returns the lowercase 32-character hex digest of the UTF-8 bytes of s, or an empty
         * string if MD5 is unavailable.
         */
        fun md5(s: String): String {
            try {
                // Create MD5 Hash
                val digest = MessageDigest
                        .getInstance("MD5")
                digest.update(s.toByteArray())
                val messageDigest = digest.digest()

                // Create Hex String
                val hexString = StringBuilder()
                for (aMessageDigest in messageDigest) {
                    // Masking with 0xFF maps the signed byte to 0..255, so byte -1 becomes 255,
                    // which gives ff. A value of 10 gives a, which the loop pads to 0a, so each
                    // byte yields exactly two digits.
                    var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                    while (h.length < 2)
                        h = "0$h"
                    hexString.append(h)
                }
                return hexString.toString()

            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            return ""
        }
    }

}
