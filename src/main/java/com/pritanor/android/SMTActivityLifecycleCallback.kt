/*
 * Tracks the activity that is resumed right now, so that code such as SmartechInternal can request
 * a permission from it. One shared instance gets every activity callback; onActivityResumed stores
 * a weak reference, and onActivityPaused clears it only when the pausing activity is the stored
 * one. The other callbacks do nothing.
 */
package com.pritanor.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Keeps a weak reference to the activity that is resumed now.
 */
class SMTActivityLifecycleCallback private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Null when no activity is resumed. The weak reference does not keep a finished activity
     * alive.
     */
    var activity: WeakReference<Activity>? = null

    companion object {
        @Volatile
        private var instance: SMTActivityLifecycleCallback? = null

        fun getInstance(): SMTActivityLifecycleCallback {
            return instance ?: synchronized(this) {
                instance ?: SMTActivityLifecycleCallback().also { instance = it }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (this.activity?.get() == activity) {
            this.activity = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
