/*
 * Each downloadMedia call starts its own thread that writes under filesDir/smt_inbox_downloads. It
 * sets mMediaLocalPath on the message or on its carousel items, then posts exactly one success or
 * failure callback to the main looper. Each file is named from trid, an underscore, the carousel
 * index for carousel items, and the URL's last path segment.
 */
package com.pritanor.android.smartechappinbox.mediadownloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import java.io.File
import java.net.URL

/**
 * Downloads a message's media, or each of its carousel images, into the app's files, off the main
 * thread, and reports the result on the main thread.
 */
class SMTMediaDownloadManager {

    interface MediaDownloadListener {
        fun onDownloadSuccess(notification: SMTInboxMessageData)
        fun onDownloadFailed(notification: SMTInboxMessageData)
    }

    private val TAG = "SMTMediaDownloadManager"

    fun downloadMedia(context: Context, message: SMTInboxMessageData, listener: MediaDownloadListener) {
        val mediaDir = File(context.filesDir, "smt_inbox_downloads")
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            var isDownloaded = false
            try {
                mediaDir.mkdirs()
                val payload = message.smtPayload
                // A message with carousel items downloads only those images, not mediaUrl. For
                // example, trid t1 with two items gives t1_0_<name> and t1_1_<name>.
                if (payload.carousel.isEmpty()) {
                    message.mMediaLocalPath = download(URL(payload.mediaUrl), File(mediaDir, payload.trid + "_"))
                } else {
                    payload.carousel.forEachIndexed { index, item ->
                        item.mMediaLocalPath = download(URL(item.imgUrl), File(mediaDir, payload.trid + "_" + index + "_"))
                    }
                }
                // Reached only when every download has finished. One failure reports failure for
                // the whole message, though items saved before it keep their paths.
                isDownloaded = true
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
            // The listener runs on the main thread, after the download thread has set the paths it
            // reads.
            mainHandler.post {
                if (isDownloaded) {
                    listener.onDownloadSuccess(message)
                } else {
                    SMTLogger.e(TAG, "Media download failed for ${message.smtPayload.trid}")
                    listener.onDownloadFailed(message)
                }
            }
        }.start()
    }

    /**
     * Saves the URL's content as the file that prefix names plus the URL's last segment.
     */
    private fun download(url: URL, prefix: File): String {
        val file = File(prefix.path + url.path.substringAfterLast('/'))
        url.openStream().use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        return file.absolutePath
    }
}
