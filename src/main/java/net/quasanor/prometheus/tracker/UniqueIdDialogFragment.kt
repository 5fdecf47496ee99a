/*
 * Builds the unique-id editor: a prefilled field in a non-cancelable AlertDialog whose OK button
 * accepts only non-empty text and passes it to OnChangeUniqueIdListener.onChangeUniqueId. The real
 * OK handler is installed in the show listener, because the builder's button handler always
 * dismisses the dialog.
 */
package net.quasanor.prometheus.tracker

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.view.ContextThemeWrapper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

class UniqueIdDialogFragment {
    companion object {
        fun newInstance(context: Context, uniqueId: String, listener: OnChangeUniqueIdListener): Dialog {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_id, null)
            val text = view.findViewById<EditText>(R.id.uniqueId)
            text.setText(uniqueId)
            val builder = AlertDialog.Builder(
                    ContextThemeWrapper(context, R.style.AppTheme_Dialog))
            builder.setTitle(R.string.settings)
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, { _, _ ->
                        // Replaced in onShow so the dialog stays open on empty input
                    })
            val dialog = builder.create()
            dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                // onShow runs on every show of the same dialog, and SettingsFragment reuses one
                // instance, so this flag installs the handler only once.
                private var alertReady = false

                override fun onShow(dialogInterface: DialogInterface?) {
                    // getButton returns the button only after the dialog is shown, which is why
                    // the handler is replaced here.
                    if (!alertReady) {
                        (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // Returning without dismiss keeps the dialog open; with no cancel
                                // button and back-cancel disabled, OK with non-empty text is the
                                // user's only way out.
                                if (text.text == null || TextUtils.isEmpty(text.text)) {
                                    return
                                }
                                listener.onChangeUniqueId(text.text.toString())
                                dialogInterface.dismiss()
                            }
                        })
                        alertReady = true
                    }
                }
            })
            return dialog
        }
    }

    interface OnChangeUniqueIdListener {
        fun onChangeUniqueId(uniqueId: String)
    }
}
