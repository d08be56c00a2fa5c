/*
 * Requests the POST_NOTIFICATIONS permission from whichever activity is resumed when the request
 * is made. The singleton holds the application context and, when first created, registers the
 * shared SMTActivityLifecycleCallback. Activities resumed before the first getInstance call are
 * therefore unknown. requestNotificationPermission reads the tracked activity, records in
 * preferences when a rationale is due, then asks; failures are logged, not thrown.
 */
package com.pritanor.android

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.core.app.ActivityCompat
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.preference.SMTPreferenceHelper

/**
 * Create it from the host app's Application.onCreate, so that the resumed activity is known when
 * the notification permission is requested.
 */
class SmartechInternal private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SmartechInternal"
        /**
         * Passed to requestPermissions; the activity's onRequestPermissionsResult gets the result
         * under this code.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 101

        @Volatile
        private var instance: SmartechInternal? = null

        fun getInstance(context: Context): SmartechInternal {
            return instance ?: synchronized(this) {
                instance ?: SmartechInternal(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Registration happens only when the stored context is an Application; if it is not, no
     * activity is tracked and every request logs and returns.
     */
    init {
        (context as? Application)?.registerActivityLifecycleCallbacks(SMTActivityLifecycleCallback.getInstance())
    }

    fun requestNotificationPermission() {
        try {
            // Below API 33 this permission is not requested at runtime, so the method returns
            // without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return
            }
            val activity = SMTActivityLifecycleCallback.getInstance().activity?.get()
            if (activity == null) {
                SMTLogger.i(TAG, "No resumed activity to request the notification permission")
                return
            }
            val permission = android.Manifest.permission.POST_NOTIFICATIONS
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                SMTPreferenceHelper.getAppPreferenceInstance(context, null)
                    .setBoolean("smt_requested_rationale_pn_permission", true)
            }
            ActivityCompat.requestPermissions(activity, arrayOf(permission), NOTIFICATION_PERMISSION_REQUEST_CODE)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }
}
