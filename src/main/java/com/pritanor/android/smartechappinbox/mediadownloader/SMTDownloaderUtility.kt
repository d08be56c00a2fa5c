/*
 * Reads a whole file into memory, as for a downloaded GIF; a missing or unreadable path is logged
 * and gives null.
 */
package com.pritanor.android.smartechappinbox.mediadownloader

import com.pritanor.android.logger.SMTLogger
import java.io.File

object SMTDownloaderUtility {

    fun getGifBytes(path: String): ByteArray? {
        try {
            return File(path).readBytes()
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
        return null
    }
}
