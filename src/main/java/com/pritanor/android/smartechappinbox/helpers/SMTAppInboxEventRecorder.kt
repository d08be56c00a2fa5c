/*
 * Turns what the user did with a message into changes to the inbox store. VIEWED and CLICKED set
 * the status text of every row with that tridOriginal, DELETED removes those rows, and any other
 * code, DELIVERED included, changes nothing. deeplink and identity are only logged. The singleton
 * holds the application context and looks up the database service on each call.
 */
package com.pritanor.android.smartechappinbox.helpers

import android.content.Context
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import java.lang.ref.WeakReference

/**
 * Writes what the user did with a message to the inbox store.
 */
class SMTAppInboxEventRecorder private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SMTAppInboxEventRecorder"

        @Volatile
        private var instance: SMTAppInboxEventRecorder? = null

        fun getInstance(context: Context): SMTAppInboxEventRecorder {
            return instance ?: synchronized(this) {
                instance ?: SMTAppInboxEventRecorder(context.applicationContext).also { instance = it }
            }
        }
    }

    fun recordInboxEvent(tridOriginal: String, deeplink: String?, status: Int, identity: String?) {
        try {
            SMTLogger.v(TAG, "Inbox event $status for $tridOriginal, deeplink $deeplink, identity $identity")
            // The context field keeps a strong reference, so this WeakReference is never cleared
            // when the store reads it.
            val databaseService = SMTAppInboxDatabaseService.getInstance(WeakReference(context))
            when (status) {
                // These status strings are the ones SMTInboxUtility.getIntInboxStatusFromString
                // maps back to codes.
                SMTInboxMessageStatus.VIEWED.value -> databaseService.updateMessageStatus(tridOriginal, "viewed")
                SMTInboxMessageStatus.CLICKED.value -> databaseService.updateMessageStatus(tridOriginal, "clicked")
                SMTInboxMessageStatus.DELETED.value -> databaseService.deleteMessage(tridOriginal)
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }
}
