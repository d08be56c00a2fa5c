/*
 * Wraps one SharedPreferences file for typed reads and writes. Each getAppPreferenceInstance call
 * builds a new helper on the file named, opened in private mode.
 */
package com.pritanor.android.preference

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads and writes the app's SharedPreferences; a null name gives the SDK's own file.
 */
class SMTPreferenceHelper private constructor(private val preferences: SharedPreferences) {

    companion object {
        private const val DEFAULT_PREFERENCE_NAME = "smt_app_preferences"

        fun getAppPreferenceInstance(context: Context, name: String?): SMTPreferenceHelper {
            return SMTPreferenceHelper(
                context.getSharedPreferences(name ?: DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE)
            )
        }
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    /**
     * The Elvis fallback means the result is never null, even if the stored value comes back null.
     */
    fun getString(key: String, defaultValue: String): String =
        preferences.getString(key, defaultValue) ?: defaultValue

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun setBoolean(key: String, value: Boolean) {
        // apply writes to disk in the background. Helpers on the same file share the platform's
        // in-memory copy, so the next read sees the new value at once.
        preferences.edit().putBoolean(key, value).apply()
    }

    fun setInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun setLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }
}
