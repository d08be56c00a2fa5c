/*
 * Shows and hides a blocking progress dialog. Callers keep the dialog that showProgress returns
 * and pass it to dismissProgress, which accepts null.
 */
package com.pritanor.android.smartechappinbox.views

import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pritanor.android.logger.SMTLogger

internal object SMTViewUtils {

    /**
     * A shown, non-cancelable dialog with a progress bar and the message.
     */
    fun showProgress(context: Context, message: String): AlertDialog? {
        try {
            // 16dp as whole pixels; density 2.75 gives 44.
            val padding = (16 * context.resources.displayMetrics.density).toInt()
            val layout = LinearLayout(context)
            layout.setPadding(padding, padding, padding, padding)
            layout.addView(ProgressBar(context))
            val messageView = TextView(context)
            messageView.text = message
            messageView.setPadding(padding, 0, 0, 0)
            layout.addView(messageView)
            // The AppCompat builder needs a context with an AppCompat theme, such as such an
            // activity; otherwise building or showing throws, and the method returns null.
            val dialog = AlertDialog.Builder(context).setView(layout).setCancelable(false).create()
            dialog.show()
            return dialog
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
        return null
    }

    fun dismissProgress(dialog: AlertDialog?) {
        try {
            dialog?.dismiss()
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }
}
