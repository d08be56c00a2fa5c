/*
 * Base for inbox list rows that hold one SMTInboxMessageData. setData only stores the message;
 * subclasses fill their views in setNotificationData. handleClick needs the message stored first.
 * It records the click, marks the in-memory payload clicked and opens the deeplink in a new task.
 * The class also supplies a rounded white background and short toasts.
 */
package com.pritanor.android.smartechappinbox.views

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.Toast
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.helpers.SMTAppInboxEventRecorder
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus

/**
 * A row of the inbox list that shows one message.
 */
abstract class SMTBaseView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * If this is read before setData, Kotlin throws UninitializedPropertyAccessException, which
     * handleClick's catch logs.
     */
    lateinit var mNotificationData: SMTInboxMessageData

    fun setData(notification: SMTInboxMessageData) {
        mNotificationData = notification
    }

    abstract fun setNotificationData(notification: SMTInboxMessageData)

    /**
     * Records the click for this message and opens the deeplink, when there is one.
     */
    fun handleClick(deeplink: String?) {
        try {
            SMTAppInboxEventRecorder.getInstance(context).recordInboxEvent(
                mNotificationData.smtPayload.tridOriginal,
                deeplink,
                SMTInboxMessageStatus.CLICKED.value,
                mNotificationData.identity
            )
            // Keeps the in-memory payload matching the store row the recorder has just updated.
            mNotificationData.smtPayload.status = "clicked"
            if (!deeplink.isNullOrEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
                // NEW_TASK is needed because the view's context need not be an Activity. If no app
                // handles the URI, the start throws and the error is logged.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    fun setBackgroundShape() {
        val shape = GradientDrawable()
        shape.setColor(Color.WHITE)
        // 8dp in pixels; density 2.0 gives a 16px radius.
        shape.cornerRadius = 8 * resources.displayMetrics.density
        background = shape
    }

    fun showError(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
