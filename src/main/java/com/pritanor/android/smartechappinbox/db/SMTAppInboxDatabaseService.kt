/*
 * SQLite store for inbox messages, one row per trid. Each row keeps the full message JSON in
 * payload and the status in its own column. getAllInboxMessages rebuilds SMTPayload objects from
 * that JSON and replaces their status with the column value. updateMessageStatus and deleteMessage
 * act on every row that shares a tridOriginal. Each method logs failures and returns, so callers
 * get an empty list or no change instead of an exception.
 */
package com.pritanor.android.smartechappinbox.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.network.model.SMTPayload
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * The inbox store. The SDK's push side writes the rows; the inbox reads them, and records status
 * changes and deletes.
 */
class SMTAppInboxDatabaseService private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "smt_appinbox.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_INBOX = "smt_inbox"

        @Volatile
        private var instance: SMTAppInboxDatabaseService? = null

        fun getInstance(context: WeakReference<Context>): SMTAppInboxDatabaseService {
            return instance ?: synchronized(this) {
                // Only the application context is kept, so an activity context may be passed. On
                // the first call the reference must not be cleared.
                instance ?: SMTAppInboxDatabaseService(context.get()!!.applicationContext).also { instance = it }
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $TABLE_INBOX (trid TEXT PRIMARY KEY, tridOriginal TEXT, " +
                    "messageType INTEGER, status TEXT, publishedDate TEXT, payload TEXT)"
        )
    }

    /**
     * No upgrade steps exist; raising DATABASE_VERSION leaves the existing table unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * The messages of that type, newest first, each with the status stored in its row.
     */
    fun getAllInboxMessages(messageType: Int): ArrayList<SMTInboxMessageData> {
        val messages = ArrayList<SMTInboxMessageData>()
        try {
            // publishedDate is text, so DESC sorts by string; the fixed "yyyy-MM-dd HH:mm:ss" form
            // makes string order match time order.
            readableDatabase.rawQuery(
                "SELECT status, payload FROM $TABLE_INBOX WHERE messageType = ? ORDER BY publishedDate DESC",
                arrayOf(messageType.toString())
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // A row whose JSON can't be parsed is logged and skipped, and the remaining
                    // rows still load.
                    try {
                        val payload = SMTPayload(JSONObject(cursor.getString(1)))
                        // A null status column becomes "delivered".
                        payload.status = cursor.getString(0) ?: "delivered"
                        messages.add(SMTInboxMessageData(payload, null))
                    } catch (t: Throwable) {
                        SMTLogger.printStackTrace(t)
                    }
                }
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
        return messages
    }

    fun updateMessageStatus(tridOriginal: String, status: String) {
        try {
            writableDatabase.execSQL(
                "UPDATE $TABLE_INBOX SET status = ? WHERE tridOriginal = ?",
                arrayOf(status, tridOriginal)
            )
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    fun deleteMessage(tridOriginal: String) {
        try {
            writableDatabase.execSQL("DELETE FROM $TABLE_INBOX WHERE tridOriginal = ?", arrayOf(tridOriginal))
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }
}
