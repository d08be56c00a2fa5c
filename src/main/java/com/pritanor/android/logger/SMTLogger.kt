/*
 * Thin wrappers over android.util.Log. printStackTrace logs the full trace at error level under
 * the fixed tag SMTLogger, not under the caller's tag.
 */
package com.pritanor.android.logger

import android.util.Log

object SMTLogger {

    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun printStackTrace(throwable: Throwable) {
        Log.e("SMTLogger", Log.getStackTraceString(throwable))
    }
}
