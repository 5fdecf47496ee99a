/*
 * Binds the stored chat messages to list rows and, as the list's scroll listener, reports the
 * message at the top of the visible area. The live results are watched, so any change to them
 * redraws the rows; null results show an empty list.
 */
package net.quasanor.prometheus.tracker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView

import io.realm.RealmResults

import java.text.SimpleDateFormat
import java.util.Date

import net.quasanor.prometheus.gelios_tracker_core.model.TextMessage

/**
 * Rows of the chat: each message's text, time, sender and delivery. It follows the stored messages
 * and tells the listener which message is at the top of the list as it scrolls.
 */
class MessagesAdapter(private val context: Context,
                      private val messages: RealmResults<TextMessage>?,
                      private val listener: OnShowFirstItemListener)
    : BaseAdapter(), AbsListView.OnScrollListener {

    init {
        // Fires on every change to the results, including a change in delivery, so the row labels
        // follow the store.
        messages?.addChangeListener { notifyDataSetChanged() }
    }

    override fun getCount(): Int = messages?.size ?: 0

    override fun getItem(position: Int): TextMessage? = messages?.get(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.item_message, parent, false)
        // Non-null because the list asks only for positions below getCount.
        val message = getItem(position)!!
        // Any type other than "server" is drawn and labelled as the user's own message.
        val fromServer = message.type == "server"
        view.setBackgroundResource(if (fromServer) R.color.messageServer else R.color.messageClient)
        view.findViewById<TextView>(R.id.message_text).text = message.text
        // Message time is in seconds.
        view.findViewById<TextView>(R.id.message_info).text = listOf(
                SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(Date(message.time * 1000)),
                context.getString(if (fromServer) R.string.from_server else R.string.from_me),
                context.getString(if (message.isDelivered) R.string.delivered else R.string.not_delivered)
        ).joinToString(" · ")
        return view
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Called on every scroll step, not only when the top row changes, so the listener may get
        // the same message many times; an empty list reports nothing.
        if (visibleItemCount > 0) {
            getItem(firstVisibleItem)?.let { listener.onShowItem(it) }
        }
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

    interface OnShowFirstItemListener {
        fun onShowItem(message: TextMessage)
    }
}
