/*
 * Helpers for inbox views: HTML to Spanned, published time to relative text, and stored status
 * text to an SMTInboxMessageStatus code.
 */
package com.pritanor.android.smartechappinbox.utility

import android.text.Spanned
import android.text.format.DateUtils
import androidx.core.text.HtmlCompat
import com.pritanor.android.logger.SMTLogger
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object SMTInboxUtility {

    fun parseHtml(text: String?): Spanned {
        // Legacy mode separates block elements with blank lines; null input gives an empty
        // Spanned.
        return HtmlCompat.fromHtml(text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * The time since publishedDate ("yyyy-MM-dd HH:mm:ss", UTC), such as "5 minutes ago"; empty
     * when the date can't be read.
     */
    fun getFormattedTimeDifference(publishedDate: String): String {
        try {
            // A new formatter is built on each call, because SimpleDateFormat is not thread-safe.
            // The zone must be UTC, or times shift by the device's offset.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            val published = format.parse(publishedDate) ?: return ""
            return DateUtils.getRelativeTimeSpanString(
                published.time,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS
            ).toString()
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
        return ""
    }

    fun getIntInboxStatusFromString(status: String): Int {
        // Only "viewed" and "clicked" map to their own codes; any other text gives DELIVERED.
        return when (status) {
            "viewed" -> SMTInboxMessageStatus.VIEWED.value
            "clicked" -> SMTInboxMessageStatus.CLICKED.value
            else -> SMTInboxMessageStatus.DELIVERED.value
        }
    }
}
