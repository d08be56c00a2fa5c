/*
 * Started service that passes play, pause, stop and seek commands to one SMTMediaPlayer, which is
 * created in onCreate and stopped in onDestroy. Each start intent is handled once.
 * START_NOT_STICKY keeps the system from restarting the service with a null intent after it is
 * killed.
 */
package com.pritanor.android.smartechappinbox.helpers

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData

/**
 * Plays inbox audio for the audio views. "Action" is 4 play, 5 pause, 6 stop and 7 seek to
 * "Progress", for the message in "Notification".
 */
class SMTInboxAudioPlayerService : Service() {

    private lateinit var mediaPlayer: SMTMediaPlayer

    override fun onCreate() {
        super.onCreate()
        mediaPlayer = SMTMediaPlayer(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val notification = intent?.getSerializableExtra("Notification") as? SMTInboxMessageData
            // An intent without an SMTInboxMessageData extra is ignored, even a seek, which does
            // not use the message. Any other action, including the default 0, does nothing.
            if (notification != null) {
                when (intent.getIntExtra("Action", 0)) {
                    4 -> mediaPlayer.play(notification)
                    5 -> mediaPlayer.pause(notification)
                    6 -> mediaPlayer.stop(notification)
                    7 -> mediaPlayer.seekAudio(intent.getIntExtra("Progress", 0))
                }
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        mediaPlayer.stopPlayer()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
