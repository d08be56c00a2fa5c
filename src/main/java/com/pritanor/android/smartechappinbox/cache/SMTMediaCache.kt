package com.pritanor.android.smartechappinbox.cache

import android.content.Context
import com.pritanor.android.logger.SMTLogger
import java.io.File
import java.net.URL

/**
 * Inbox media kept in one folder under the app's cache dir, each file named by a prefix and the
 * last segment of its URL.
 */
class SMTMediaCache(context: Context) {

    private val cacheDir = File(context.cacheDir, "smt_inbox_media")

    fun getNameFromUrl(url: URL): String {
        // Example: path /a/b/pic.png gives pic.png. A path ending in '/' gives an empty name.
        return url.path.substringAfterLast('/')
    }

    fun getPossiblePath(url: URL, prefix: String): String {
        return File(cacheDir, prefix + getNameFromUrl(url)).absolutePath
    }

    fun isCached(path: String?): Boolean {
        if (path.isNullOrEmpty()) {
            return false
        }
        val file = File(path)
        // An empty file counts as not cached, as does a directory.
        return file.isFile && file.length() > 0
    }

    fun cacheFromLocalPath(localPath: String, name: String) {
        try {
            cacheDir.mkdirs()
            // Overwrites a file of the same name. Failures, such as a missing source, are only
            // logged.
            File(localPath).copyTo(File(cacheDir, name), true)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }
}
