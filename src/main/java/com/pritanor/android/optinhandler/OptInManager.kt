/*
 * Decides whether the opt-in page is due and shows it in a Dialog that hosts a WebView.
 * checkAndShowOptIn reads the settings, picks a prompt from the optIn1Viewed preference and,
 * unless told to skip, checks the time since optInViewedTimestamp. It then builds the dialog,
 * whose listener handles the page's action codes. One try wraps every step, so any failure is
 * logged and the call returns.
 */
package com.pritanor.android.optinhandler

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.optin.SMTOptInUtility
import com.pritanor.android.preference.SMTPreferenceHelper

/**
 * Shows the notification opt-in page when it is due: prompt 1 until it has been viewed, then
 * prompt 2, each after its interval in days since the last view.
 */
class OptInManager private constructor() {

    companion object {
        private const val TAG = "OptInManager"

        @Volatile
        private var instance: OptInManager? = null

        fun getInstance(): OptInManager {
            return instance ?: synchronized(this) {
                instance ?: OptInManager().also { instance = it }
            }
        }
    }

    fun checkAndShowOptIn(context: Context, isEnabled: Boolean, isSkipCount: Boolean) {
        try {
            // Notifications are already allowed, so there is nothing to ask for.
            if (isEnabled) {
                return
            }
            val optInData = SMTOptInUtility.getOptInData(context)
            if (!optInData.getEnabled()) {
                SMTLogger.v(TAG, "Opt in is disabled")
                return
            }
            val preference = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
            // Prompt 1 is chosen while optIn1Viewed is false or missing; once it is stored true,
            // prompt 2's URL and interval apply.
            optInData.setOptIn1(!preference.getBoolean("optIn1Viewed", false))
            val url = if (optInData.isOptIn1()) optInData.getOptIn1Url() else optInData.getOptIn2Url()
            val interval = if (optInData.isOptIn1()) optInData.getOptIn1Interval() else optInData.getOptIn2Interval()

            if (!isSkipCount) {
                val viewedTimestamp = preference.getLong("optInViewedTimestamp", 0)
                val intervalMillis = interval.toLong() * SMTOptInUtility.optInIntervalMultiplier
                // A timestamp of 0 means no view was stored, so the page shows at once. With
                // interval 2, the page shows again only after 2 × optInIntervalMultiplier
                // milliseconds have passed since the stored view.
                if (viewedTimestamp != 0L && System.currentTimeMillis() - viewedTimestamp < intervalMillis) {
                    SMTLogger.v(TAG, "Opt in interval has not passed yet")
                    return
                }
            }

            // Uses the activity that SMTOptInUtility tracks, then the passed context if that is an
            // Activity. With neither, or if no WebView is built, nothing is shown.
            val activity = SMTOptInUtility.currentActivity ?: context as? Activity ?: return
            val dialog = Dialog(activity)
            val webView = SMTOptInUtility.createOptInWebView(activity, url, object : OptInActionListener {
                override fun onOptInAction(action: Int) {
                    try {
                        // 77 saves the action, requests the permission and closes the dialog; 78
                        // saves it and closes; any other code leaves the dialog open.
                        when (action) {
                            77 -> {
                                SMTOptInUtility.saveOptInAction(context, 77, optInData)
                                SMTOptInUtility.requestOptInPermission(optInData, context)
                                dialog.dismiss()
                            }
                            78 -> {
                                SMTOptInUtility.saveOptInAction(context, 78, optInData)
                                dialog.dismiss()
                            }
                        }
                    } catch (t: Throwable) {
                        SMTLogger.printStackTrace(t)
                    }
                }
            }) ?: return
            dialog.setContentView(webView)
            dialog.show()
            // 76 is saved only after show() returns, so a failed show records nothing.
            SMTOptInUtility.saveOptInAction(context, 76, optInData)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }
}
