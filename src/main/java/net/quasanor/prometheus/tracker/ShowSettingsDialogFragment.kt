/*
 * Builds a non-cancelable AlertDialog around a prefilled text field whose OK button hands the
 * typed text to OnChangeUniqueIdListener.onConfirmPin.
 */
package net.quasanor.prometheus.tracker

import android.app.Dialog
import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.EditText

class ShowSettingsDialogFragment {
    companion object {
        fun newInstance(context: Context, pass: String, listener: OnChangeUniqueIdListener): Dialog {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_settings, null)
            val text = view.findViewById<EditText>(R.id.uniqueId)
            text.setText(pass)
            val builder = AlertDialog.Builder(
                    ContextThemeWrapper(context, R.style.AppTheme_Dialog))
            builder.setTitle(R.string.show_settings_dialog_title)
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, { dialogInterface, _ ->
                        listener.onConfirmPin(text.text.toString())
                        // With setCancelable(false) and no other button, OK is the only way the
                        // user closes it, and the text is passed on even when empty.
                        dialogInterface.dismiss()
                    })
            return builder.create()
        }
    }

    /**
     * Distinct from UniqueIdDialogFragment's interface of the same name; this one's callback is
     * onConfirmPin.
     */
    interface OnChangeUniqueIdListener {
        fun onConfirmPin(pin: String)
    }
}
