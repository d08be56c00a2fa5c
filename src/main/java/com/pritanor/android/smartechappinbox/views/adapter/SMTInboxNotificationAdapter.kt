/*
 * Keeps the messages in notificationList and builds each row from the message's payload type. The
 * view type is the index of the matching SMTInboxNotificationType entry. onCreateViewHolder turns
 * the AUDIO and GIF ordinals into their views and every other value into the carousel view, then
 * onBindViewHolder hands the message to the view's setNotificationData. setMessages swaps the list
 * without notifying, so the caller must refresh the list itself. removeItemAtPosition notifies on
 * its own.
 */
package com.pritanor.android.smartechappinbox.views.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxNotificationType
import com.pritanor.android.smartechappinbox.views.SMTBaseView
import com.pritanor.android.smartechappinbox.views.SMTInboxAudioView
import com.pritanor.android.smartechappinbox.views.SMTInboxCarouselView
import com.pritanor.android.smartechappinbox.views.SMTInboxGifMessageView

/**
 * The inbox list; each message is shown by the view of its payload type.
 */
internal class SMTInboxNotificationAdapter(private val context: Context) :
    RecyclerView.Adapter<SMTInboxNotificationAdapter.SMTInboxViewHolder>() {

    var notificationList = ArrayList<SMTInboxMessageData>()

    val listSize: Int
        get() = notificationList.size

    /**
     * Holds the row as SMTBaseView, so binding calls setNotificationData with no cast.
     */
    class SMTInboxViewHolder(val inboxView: SMTBaseView) : RecyclerView.ViewHolder(inboxView)

    override fun getItemViewType(position: Int): Int {
        /**
         * indexOfFirst gives -1 when no entry matches; -1 equals no ordinal, so such a message
         * falls to the carousel branch. The index equals the ordinal because values() is in
         * declaration order.
         */
        return SMTInboxNotificationType.values()
            .indexOfFirst { it.type == notificationList[position].smtPayload.type }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SMTInboxViewHolder {
        val inboxView = when (viewType) {
            SMTInboxNotificationType.AUDIO.ordinal -> SMTInboxAudioView(context, null)
            SMTInboxNotificationType.GIF.ordinal -> SMTInboxGifMessageView(context, null)
            else -> SMTInboxCarouselView(context, null)
        }
        inboxView.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return SMTInboxViewHolder(inboxView)
    }

    override fun onBindViewHolder(holder: SMTInboxViewHolder, position: Int) {
        holder.inboxView.setNotificationData(notificationList[position])
    }

    override fun getItemCount(): Int = notificationList.size

    fun setMessages(messages: ArrayList<SMTInboxMessageData>) {
        // Keeps the caller's list by reference, not a copy, so later changes to that list show up
        // in the adapter.
        notificationList = messages
    }

    fun getItemFromPosition(position: Int): SMTInboxMessageData? {
        // Gives null for an out-of-range position instead of throwing.
        return notificationList.getOrNull(position)
    }

    fun updateItemStatus(position: Int, status: String) {
        // Changes only the in-memory payload and sends no notify; an out-of-range position does
        // nothing.
        getItemFromPosition(position)?.smtPayload?.status = status
    }

    fun removeItemAtPosition(position: Int) {
        // An out-of-range position is ignored instead of throwing.
        if (position in notificationList.indices) {
            notificationList.removeAt(position)
            notifyItemRemoved(position)
        }
    }
}
