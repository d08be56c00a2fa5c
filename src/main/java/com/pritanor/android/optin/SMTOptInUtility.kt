/*
 * Static helpers for notification opt-in prompts, with all persisted state kept in the app
 * preference store from SMTPreferenceHelper. Opt-in configuration is read into an OptInData;
 * createOptInWebView loads a prompt page into a transparent WebView that exposes a JsBridge to
 * page scripts as "SmartechSDK" and reports actions to an OptInActionListener. saveOptInAction
 * records views and actions under optIn1- or optIn2-prefixed keys, chosen by OptInData.isOptIn1.
 * requestOptInPermission either asks for the notification permission at runtime or opens the
 * system notification settings, depending on the prompt, the API level and a stored flag. Most
 * entry points catch every Throwable and only log it.
 */
package com.pritanor.android.optin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.webkit.WebView
import androidx.annotation.Keep
import com.pritanor.android.SMTActivityLifecycleCallback
import com.pritanor.android.SmartechInternal
import com.pritanor.android.bridge.JsBridge
import com.pritanor.android.optinhandler.OptInActionListener
import com.pritanor.android.optinhandler.OptInData
import com.pritanor.android.optinhandler.OptInManager
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.preference.SMTPreferenceHelper

class SMTOptInUtility {

    companion object {
        @Keep
        @JvmStatic
        fun resetOptInViewedTimestamp(context: Context) {
            try {
                val smtPreferenceManager = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
                // Writes 0 to the same key that the viewed action (code 76) in saveOptInAction
                // sets to the current epoch milliseconds.
                smtPreferenceManager.setLong("optInViewedTimestamp", 0)
                SMTLogger.v(TAG, "Resetting opt in viewed timestamp to Zero")
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }
        }

        @Keep
        @JvmStatic
        fun checkPNPermissionEnabledAndShowOptIn(
            context: Context,
            isEnabled: Boolean,
            isSkipCount: Boolean
        ) {
            // Delegates entirely to the OptInManager singleton and passes both flags through
            // unchanged.
            OptInManager.getInstance().checkAndShowOptIn(context, isEnabled, isSkipCount)
        }

        /**
         * Creates a WebView with the SDK's JavaScript bridge attached and loads the given URL.
         * Returns null if the URL is empty or the WebView could not be created.
         */
        internal fun createOptInWebView(
            activity: Activity,
            url: String,
            optInActionListener: OptInActionListener
        ): WebView? {
            try {
                if (url.isNotEmpty()) {
                    // The WebView is created with the Activity as its context, and the same
                    // Activity is handed to the JsBridge.
                    val webView = WebView(activity)
                    webView.run {
                        // JavaScript must be enabled, or the page could not call the bridge
                        // object.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        setBackgroundColor(Color.TRANSPARENT)
                    }

                    // The bridge is attached before loadUrl because an interface added with
                    // addJavascriptInterface only appears in pages loaded afterwards.
                    attachMetaEventBridge(webView, activity, optInActionListener)

                    webView.loadUrl(url)
                    return webView
                }
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }

            // Reached for an empty URL, or when creating the WebView, attaching the bridge or
            // loading the URL threw.
            return null
        }

        internal fun openNotificationSettings(context: Context) {
            try {
                val notificationSettingsIntent =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra(
                                "android.provider.extra.APP_PACKAGE",
                                context.packageName
                            )
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    } else {
                        // Below API 26 the same action is sent with app_package and app_uid extras
                        // and no flags, so a non-Activity context can make startActivity throw,
                        // which the catch below logs.
                        Intent().apply {
                            action = "android.settings.APP_NOTIFICATION_SETTINGS"
                            putExtra("app_package", context.packageName)
                            putExtra("app_uid", context.applicationInfo.uid)
                        }
                    }
                context.startActivity(notificationSettingsIntent)
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }

        }

        /**
         * Missing keys fall back to disabled, empty URLs and 7-day intervals. Unlike its
         * neighbours, this method has no try/catch, so preference errors reach the caller.
         */
        internal fun getOptInData(context: Context): OptInData {
            val optInData = OptInData()
            val smtPreferenceManager = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
            optInData.setEnabled(smtPreferenceManager.getBoolean("enable", false))
            optInData.setOptIn1Url(smtPreferenceManager.getString("optIn1Url", ""))
            optInData.setOptIn2Url(smtPreferenceManager.getString("optIn2Url", ""))
            optInData.setOptIn1Interval(
                smtPreferenceManager.getInt(
                    "optIn1Interval",
                    OPT_IN_1_DEFAULT_INTERVAL
                )
            )
            optInData.setOptIn2Interval(
                smtPreferenceManager.getInt(
                    "optIn2Interval",
                    OPT_IN_2_DEFAULT_INTERVAL
                )
            )

            return optInData
        }

        internal fun saveOptInAction(context: Context, action: Int, optInData: OptInData) {
            try {
                val smtPreferenceManager = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
                // The code is compared to 76, 77 and 78 only; any other value writes nothing.
                when (action) {
                    // Opt-in viewed
                    76 -> {
                        // isOptIn1 picks the key prefix, so the first and second prompts are
                        // tracked separately. For example, a view of the second prompt sets
                        // optIn2Viewed.
                        if (optInData.isOptIn1())
                            smtPreferenceManager.setBoolean(
                                "optIn1Viewed",
                                true
                            )
                        else
                            smtPreferenceManager.setBoolean(
                                "optIn2Viewed",
                                true
                            )

                        // Stored in epoch milliseconds; resetOptInViewedTimestamp writes 0 to this
                        // key.
                        smtPreferenceManager.setLong("optInViewedTimestamp", System.currentTimeMillis())

                    }
                    // The action code itself is stored as the value, so the later of codes 77 and
                    // 78 overwrites the earlier one for the same prompt.
                    77 -> {
                        if (optInData.isOptIn1())
                            smtPreferenceManager.setInt(
                                "optIn1Action",
                                77
                            )
                        else
                            smtPreferenceManager.setInt(
                                "optIn2Action",
                                77
                            )
                    }
                    78 -> {
                        if (optInData.isOptIn1())
                            smtPreferenceManager.setInt(
                                "optIn1Action",
                                78
                            )
                        else
                            smtPreferenceManager.setInt(
                                "optIn2Action",
                                78
                            )
                    }
                }

            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }
        }

        /**
         * Stores the flag under optInNotificationPermission. There is no try/catch here, so
         * failures propagate.
         */
        fun saveNotificationPermission(context: Context, isRationale: Boolean) {
            val pref = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
            pref.setBoolean("optInNotificationPermission", isRationale)
        }

        // Private functions
        private fun attachMetaEventBridge(
            webView: WebView,
            activity: Activity,
            optInListener: OptInActionListener
        ) {
            try {
                // Page scripts reach this bridge through the global name SmartechSDK. Only the
                // activity and the opt-in listener are supplied; the three other constructor slots
                // get null.
                webView.addJavascriptInterface(
                    JsBridge(
                        activity,
                        null,
                        optInListener,
                        null,
                        null
                    ), "SmartechSDK"
                )
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }
        }

        /**
         * For optIn1 requests the PN permission. Otherwise requests it on SDK_INT >= 33
         * unless the rationale was already requested, and else navigates to the PN settings Activity
         */
        internal fun requestOptInPermission(optInData: OptInData, context: Context) {
            try {
                // This branch handles the second prompt and returns, so the runtime request at the
                // end of the method is reached only for optIn1.
                if (optInData.isOptIn1().not()) {
                    // The runtime notification permission exists only from API 33 (TIRAMISU).
                    // Below that, the settings screen is the only route.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val isRationalPNPermissionSeen =
                            SMTPreferenceHelper.getAppPreferenceInstance(context, null).getBoolean(
                                "smt_requested_rationale_pn_permission",
                                false
                            )
                        // The flag is read from the key smt_requested_rationale_pn_permission,
                        // which nothing here writes. If it is absent, the runtime request is
                        // tried; if it is true, the user goes to settings.
                        if (!isRationalPNPermissionSeen) {
                            SmartechInternal.getInstance(context).requestNotificationPermission()
                        } else {
                            SMTLogger.v(
                                TAG,
                                "Rationale Permission already requested navigating to settings "
                            )
                            openNotificationSettings(context)
                        }
                    } else {
                        openNotificationSettings(context)
                    }
                    // Without this return, the second prompt would also fall through to the
                    // runtime request below.
                    return
                }
                // Requesting post permission in case of optIn1
                SmartechInternal.getInstance(context).requestNotificationPermission()
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }
        }

        private val TAG: String = SMTOptInUtility::class.java.simpleName
        private const val OPT_IN_1_DEFAULT_INTERVAL = 7
        private const val OPT_IN_2_DEFAULT_INTERVAL = 7
        /**
         * Mode names exposed through the getOpt2 getters; nothing here compares against them.
         */
        private const val OPT_IN_CYCLIC = "cyclic"
        private const val OPT_IN_FORCED = "forced"
        private const val OPT_IN_MANUAL = "manual"
        /**
         * One day in milliseconds: 86,400 × 1000 = 86,400,000, which fits in an Int.
         */
        private const val OPTIN_INTERVAL_MULTIPLIER = 86400 * 1000

        val optInIntervalMultiplier : Int get() = OPTIN_INTERVAL_MULTIPLIER

        /**
         * Reads the lifecycle callback's weak reference on each access. The result is null when no
         * activity is tracked or when it has been garbage collected.
         */
        val currentActivity: Activity?
            get() {
                val callback = SMTActivityLifecycleCallback.getInstance()
                return callback.activity?.get()
            }

        /**
         * This getter and the ones below give code outside the class read access to the private
         * constants.
         */
        fun getOpt1DefaultInterva() : Int {
            return OPT_IN_1_DEFAULT_INTERVAL
        }

        fun getOpt2DefaultInterva() : Int {
            return OPT_IN_2_DEFAULT_INTERVAL
        }

        fun getOpt2Cyclic() : String {
            return OPT_IN_CYCLIC
        }

        fun getOpt2Forced() : String {
            return OPT_IN_FORCED
        }

        fun getOpt2Manual() : String {
            return OPT_IN_MANUAL
        }

        fun getTag() :  String {
            return TAG
        }

    }
}
