/*
 * Plays the audio of one inbox message at a time from its local file and reports its state to
 * listeners through local broadcasts whose action is the message's trid. A call to play first goes
 * through audio focus: requestAudioFocus is granted at once, waits for a delayed AUDIOFOCUS_GAIN,
 * or reports an error. Only after focus does initMediaPlayer prepare the player asynchronously,
 * and onPrepared re-enters play, which starts it. The notification, mediaPlayer, mIsPrepared and
 * the two focus flags are shared by all these paths, and stopPlayer resets them together. A
 * repeating runnable on seekHandler broadcasts progress while audio plays, and focus-change
 * callbacks pause, duck, resume or stop playback.
 */
package com.pritanor.android.smartechappinbox.helpers

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData

/**
 * Registers itself as every player and audio-focus listener, so all callbacks land on this one
 * instance and act on its shared fields.
 */
class SMTMediaPlayer(val context: Context) : MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {


    /**
     * True once focus has been granted; initSetup only builds a player while it is set, and
     * removeAudioFocus clears it.
     */
    private var playbackNowAuthorized = false
    /**
     * Set when the system answers a focus request with AUDIOFOCUS_REQUEST_DELAYED; while it is
     * set, initSetup makes no new request and the player is built on the later AUDIOFOCUS_GAIN.
     */
    private var playbackDelayed = false
    /**
     * Guards start, pause, stop and seek, because MediaPlayer rejects them before preparation
     * ends; set in onPrepared and cleared on release, completion and error.
     */
    private var mIsPrepared = false
    /**
     * Held while the focus flags are updated in requestAudioFocus and in the AUDIOFOCUS_GAIN
     * branch.
     */
    private val focusLock = Any()
    /**
     * Created on the constructing thread's Looper, so the progress runnable runs on that thread.
     */
    var seekHandler = Handler()
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The message being played or awaited; its trid is both the identity checked by play, pause
     * and stop and the action of each broadcast.
     */
    private var notification: SMTInboxMessageData? = null
    private lateinit var audioManager: AudioManager

    /**
     * Re-posts itself every 100 ms while a player exists, but broadcasts position and duration
     * only while it is playing; if a player call throws, the exception is logged and the loop ends
     * because nothing re-posts it.
     */
    private val moveSeekBarThread = object : Runnable {
        override fun run() {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer?.isPlaying!!) {
                        notifyPlayingProgress(mediaPlayer?.currentPosition!!, mediaPlayer?.duration!!)
                    }
                    seekHandler.postDelayed(this, 100)
                } catch (t: Throwable) {
                    SMTLogger.printStackTrace(t)
                }
            }
        }
    }

    /**
     * Builds a fresh player for the message's local file and prepares it asynchronously, so
     * playback begins later in onPrepared rather than here.
     */
    private fun initMediaPlayer(notification: SMTInboxMessageData) {
        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer?.setOnCompletionListener(this)
            mediaPlayer?.setOnErrorListener(this)
            mediaPlayer?.setOnPreparedListener(this)
            mediaPlayer?.setOnSeekCompleteListener(this)
            mediaPlayer?.reset()
            val attributes = AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build()
            mediaPlayer?.setAudioAttributes(attributes)
            mediaPlayer?.setDataSource(notification.mMediaLocalPath)
            // Returns at once; onPrepared or onError follows later.
            mediaPlayer?.prepareAsync()
            // Polling starts before preparation ends, but it broadcasts nothing until isPlaying
            // turns true.
            seekHandler.postDelayed(moveSeekBarThread, 100)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
            // A failure while building or preparing, such as setDataSource throwing, is broadcast
            // as ERROR for this message.
            notifyPlayerError(notification)
        }
    }

    /**
     * Creates the player only once focus is granted. If focus is delayed, it waits for
     * AUDIOFOCUS_GAIN instead. Otherwise it requests focus, and requestAudioFocus calls back into
     * this method once focus is granted.
     */
    private fun initSetup(notification: SMTInboxMessageData) {
        if (playbackNowAuthorized) {
            initMediaPlayer(notification)
        } else if (!playbackDelayed) {
            requestAudioFocus()
        }
    }

    /**
     * Ignored unless the message is the current one; pausing sends no broadcast and keeps focus,
     * so a later play resumes the same player.
     */
    fun pause(notification: SMTInboxMessageData) {
        this.notification?.let {
            if (it.smtPayload.trid == notification.smtPayload.trid) {
                pause()
            }
        }
    }

    /**
     * If message A has a player and play(B) arrives, A is stopped with a STOP broadcast, B becomes
     * current and focus is requested. If no player exists yet, for example while focus is delayed,
     * the current message is just replaced; initSetup then does nothing and the later
     * AUDIOFOCUS_GAIN builds the player for B.
     */
    fun play(notification: SMTInboxMessageData) {
        this.notification?.let {
            if (mediaPlayer != null) {
                // Same message: resume the existing player without asking for focus again.
                if (it.smtPayload.trid == notification.smtPayload.trid) {
                    play()
                    return
                } else {
                    stopPlayer()
                }
            }
        }
        this.notification = notification
        initSetup(notification)
    }

    /**
     * Only the current message can be stopped; a stop for any other trid is ignored.
     */
    fun stop(notification: SMTInboxMessageData) {
        this.notification?.let {
            if (it.smtPayload.trid == notification.smtPayload.trid) {
                stopPlayer()
            }
        }
    }

    private fun notifyPlayingProgress(position: Int, duration: Int) {
        this.notification?.let {
            try {
                val intent = Intent(it.smtPayload.trid)
                intent.putExtra("AudioAction", Action.PLAYING)
                intent.putExtra("AudioProgressRate", position)
                intent.putExtra("AudioMaxDuration", duration)
                sendLocalBroadCast(intent)
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
        }
    }

    private fun notifyAudioPlaying() {
        this.notification?.let {
            try {
                val intent = Intent(it.smtPayload.trid)
                intent.putExtra("AudioAction", Action.PLAY)
                intent.putExtra("AudioProgressRate", mediaPlayer!!.currentPosition)
                intent.putExtra("AudioMaxDuration", mediaPlayer!!.duration)
                sendLocalBroadCast(intent)
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
        }
    }

    private fun notifyAudioStop() {
        this.notification?.let {
            try {
                val intent = Intent(it.smtPayload.trid)
                intent.putExtra("AudioAction", Action.STOP)
                sendLocalBroadCast(intent)
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
        }
    }

    /**
     * Takes the message as a parameter, unlike the other notify methods, so initMediaPlayer can
     * report for the message it was handed.
     */
    private fun notifyPlayerError(notification: SMTInboxMessageData?) {
        notification?.let {
            try {
                val intent = Intent(it.smtPayload.trid)
                intent.putExtra("AudioAction", Action.ERROR)
                sendLocalBroadCast(intent)
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
        }
    }

    private fun play() {
        if (mediaPlayer != null) {
            try {
                // If playback is requested before preparation completes, or after an error, the
                // old player is released and a new one is built rather than started.
                if (mIsPrepared && !mediaPlayer?.isPlaying!!) {
                    // A prepared, paused player resumes from its position, and the PLAY broadcast
                    // carries that position.
                    mediaPlayer?.start()
                    notifyAudioPlaying()
                } else if (!mIsPrepared) {
                    mediaPlayer?.release()
                    initMediaPlayer(notification!!)
                }
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
        }
    }

    private fun pause() {
        if (mIsPrepared) {
            if (mediaPlayer?.isPlaying!!) {
                mediaPlayer?.pause()
            }
        }
    }

    /**
     * The player is stopped when it is playing, and released whatever its state. In every case,
     * polling stops, focus is abandoned, STOP is broadcast and the current message is cleared, so
     * the next play() starts fresh.
     */
    fun stopPlayer() {
        try {
            if (mediaPlayer != null) {
                if (mIsPrepared && mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()
                }
                mediaPlayer!!.release()
                mediaPlayer = null
                // Cleared so later seeks and pauses are refused until a new player is prepared.
                mIsPrepared = false
            }
            seekHandler.removeCallbacks(moveSeekBarThread)
            removeAudioFocus()
            notifyAudioStop()
            notification = null
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * Abandons focus through the same API level branch that requestAudioFocus used, then clears
     * both flags so the next play asks for focus again.
     */
    private fun removeAudioFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest)
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(this)
            }
            playbackNowAuthorized = false
            playbackDelayed = false
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }

    }

    /**
     * Built only on API 26 and later, where removeAudioFocus must pass this same request object to
     * abandon focus.
     */
    private lateinit var audioFocusRequest: AudioFocusRequest

    private fun requestAudioFocus() {
        // Looked up on each request; this also sets the lateinit field that removeAudioFocus uses.
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()

                audioFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
                        setAudioAttributes(audioAttributes)
                        // Lets the system answer DELAYED instead of FAILED; the grant then arrives
                        // later as AUDIOFOCUS_GAIN in onAudioFocusChange.
                        setAcceptsDelayedFocusGain(true)
                        setOnAudioFocusChangeListener(
                            this@SMTMediaPlayer,
                            Handler()
                        )
                        build()
                    }

                val res = audioManager.requestAudioFocus(audioFocusRequest)
                synchronized(focusLock) {
                    playbackNowAuthorized = when (res) {
                        AudioManager.AUDIOFOCUS_REQUEST_FAILED -> false
                        AudioManager.AUDIOFOCUS_REQUEST_GRANTED ->
                            true
                        AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                            playbackDelayed = true
                            false
                        }
                        else -> false
                    }
                }

                // Granted re-enters initSetup, which creates the player, delayed waits for the
                // focus callback, and a refusal is reported as a playback error.
                if (playbackNowAuthorized) {
                    initSetup(this.notification!!)
                } else if (!playbackDelayed) {
                    notifyPlayerError(this.notification)
                }
            } else {
                // Older APIs have no delayed grant, so any result other than GRANTED is reported
                // as an error.
                val result = audioManager.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
                )
                playbackNowAuthorized = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                if (playbackNowAuthorized) {
                    initSetup(this.notification!!)
                } else {
                    notifyPlayerError(this.notification)
                }
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * Maps focus changes onto the player: permanent loss stops it and clears the message,
     * transient loss pauses, ducking lowers the volume to 0.1, and gain either builds the delayed
     * player or resumes a prepared one at full volume.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                playbackDelayed = false
                // The trid always matches the current message here, so stopPlayer runs, abandoning
                // focus and clearing the message.
                stop(this.notification!!)
                playbackNowAuthorized = false
                playbackDelayed = false
                notifyAudioStop()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                playbackDelayed = false
                if (mediaPlayer != null) {
                    if (mediaPlayer!!.isPlaying) {
                        pause(this.notification!!)
                    }
                }
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                if (playbackDelayed) {
                    synchronized(focusLock) {
                        playbackDelayed = false
                    }
                    // The delayed request is finally granted, so the player is built for whichever
                    // message is current now.
                    initMediaPlayer(this.notification!!)
                } else if (mIsPrepared) {
                    if (mediaPlayer != null) {
                        if (!mediaPlayer!!.isPlaying) {
                            mediaPlayer!!.start()
                            // Restores full volume after ducking left it at 0.1; resuming here
                            // sends no PLAY broadcast, but the still-running poll resumes PLAYING
                            // broadcasts.
                            mediaPlayer!!.setVolume(1.0f, 1.0f)
                        }
                    }
                }
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.setVolume(
                        0.1f, 0.1f
                    )
                }
            }
        }
    }

    /**
     * Values of the AudioAction extra; PLAY and PLAYING also carry AudioProgressRate and
     * AudioMaxDuration in milliseconds.
     */
    object Action {
        const val STOP = 0
        const val PLAY = 1
        const val ERROR = 2
        const val PLAYING = 3
    }


    override fun onCompletion(p0: MediaPlayer?) {
        // Clearing mIsPrepared first makes stopPlayer skip stop() and only release the finished
        // player.
        mIsPrepared = false
        stopPlayer()
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion;
     * codes other than the three listed are absorbed without an ERROR broadcast.
     */
    override fun onError(p0: MediaPlayer?, what: Int, extra: Int): Boolean {
        mIsPrepared = false
        when (what) {
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> {
                SMTLogger.d(
                    "SMTInboxAudioPlayerService",
                    "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK $extra"
                )
            }
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                SMTLogger.d("SMTInboxAudioPlayerService", "MEDIA ERROR SERVER DIED $extra")
            }
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                SMTLogger.d("SMTInboxAudioPlayerService", "MEDIA ERROR UNKNOWN $extra")
            }
            else -> return true
        }
        notifyPlayerError(notification)
        return true
    }

    /**
     * Goes through the public play, which finds the same trid and an existing player and so starts
     * it.
     */
    override fun onPrepared(p0: MediaPlayer?) {
        mIsPrepared = true
        this.notification?.let {
            play(it)
        }
    }

    override fun onSeekComplete(mp: MediaPlayer) {
    }

    /**
     * progress is a position in milliseconds; requests made before preparation are dropped.
     */
    fun seekAudio(progress: Int) {
        if (mediaPlayer != null) {
            if (mIsPrepared) {
                mediaPlayer!!.seekTo(progress)
            }
        }
    }

    /**
     * Receivers register for the message's trid as the intent action to get these broadcasts.
     */
    private fun sendLocalBroadCast(intent: Intent) {
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

}
