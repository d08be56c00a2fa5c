/*
 * Shows one inbox audio message as a card with title, subtitle, body and timestamp, plus a
 * play/pause button, a seek bar and elapsed/total time labels. Tapping play first looks for a
 * cached file and downloads the media when none is found. It then starts
 * SMTInboxAudioPlayerService with an Intent carrying the message and a numeric "Action" extra;
 * pause, stop and seek send the same kind of Intent with other actions. The service's replies
 * arrive as local broadcasts whose action is the message's trid, and the receiver turns them into
 * button, label and seek bar updates. The receiver is registered only in playAudio and removed on
 * pause, stop and detach, while mIsAudioPlaying tracks which icon is shown and gates pause, seek
 * and stop.
 */
package com.pritanor.android.smartechappinbox.views

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.cache.SMTMediaCache
import com.pritanor.android.smartechappinbox.helpers.SMTInboxAudioPlayerService
import com.pritanor.android.smartechappinbox.helpers.SMTMediaPlayer
import com.pritanor.android.smartechappinbox.mediadownloader.SMTMediaDownloadManager
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxUtility
import java.net.URL
import java.util.concurrent.TimeUnit

internal class SMTInboxAudioView(context: Context, attrs: AttributeSet?) : SMTBaseView(context, attrs) {
    private val TAG = "SMTInboxAudioView"

    private var mAudioSeekBar: SeekBar? = null
    /**
     * Set true only by setPauseButton, which runs on a PLAY broadcast, and cleared by
     * setPlayButton and onStopAudio. pauseAudio, seekAudio and stopPlaying do nothing while it is
     * false, and handleAudioPlayClick uses it to choose between pausing and playing.
     */
    private var mIsAudioPlaying: Boolean = false
    private lateinit var mView: View

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this runs before
     * mediaCache and the receiver below are assigned; initLayout must not touch either of them.
     */
    init {
        initLayout()
    }

    private var mediaCache = SMTMediaCache(context)

    // Receives playback state updates from the player service for this message
    private val playerServiceBroadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) {
            // The filter in playAudio already limits delivery to one trid. This check also drops
            // broadcasts for an earlier message once the view has been given a new message while
            // the old registration is still active.
            if (intent != null && intent.action == mNotificationData.smtPayload.trid) {
                // STOP resets the player UI, ERROR reports a playback error, PLAY means playing
                // and PLAYING is a progress tick. A missing extra reads as STOP.
                when (intent.getIntExtra("AudioAction", SMTMediaPlayer.Action.STOP)) {
                    SMTMediaPlayer.Action.STOP -> {
                        onStopAudio()
                    }
                    SMTMediaPlayer.Action.ERROR -> {
                        showError(context.getString(R.string.inbox_audio_play_error))
                        setPlayButton()
                    }
                    SMTMediaPlayer.Action.PLAY, SMTMediaPlayer.Action.PLAYING -> {
                        // Only PLAY switches to the pause icon and sets mIsAudioPlaying. PLAYING
                        // moves the time labels and seek bar without touching the play state.
                        if (intent.getIntExtra("AudioAction", SMTMediaPlayer.Action.STOP) == SMTMediaPlayer.Action.PLAY) {
                            setPauseButton()
                        }
                        setCurrentProgress(
                            intent.getIntExtra("AudioMaxDuration", 0),
                            intent.getIntExtra("AudioProgressRate", 0)
                        )
                    }
                }
            }
        }
    }

    /**
     * Resets the card to idle: receiver removed, labels and seek bar zeroed, play icon shown.
     * Clearing the flag before calling stopPlaying makes that call return at once, so stopPlaying
     * calling onStopAudio neither sends a second stop intent nor recurses.
     */
    private fun onStopAudio() {
        try {
            if (mIsAudioPlaying) {
                mIsAudioPlaying = false
                stopPlaying()
            }
            LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(playerServiceBroadCastReceiver)
            mIsAudioPlaying = false
            setCurrentProgress(0, 0)
            setPlayButton()
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * Fills mMediaLocalPath when this message's file is already on disk, so handleAudioPlayClick
     * can skip the download. The lookup uses the same trid-plus-underscore prefix that
     * onDownloadSuccess puts before the URL's file name when saving. A null or malformed mediaUrl
     * makes the URL constructor throw; the catch leaves the path untouched and the caller falls
     * back to downloadAudio.
     */
    private fun checkInCache() {
        try {
            val mediaName = mNotificationData.smtPayload.trid + "_"
            val mediaUrl = URL(mNotificationData.smtPayload.mediaUrl)

            val cachedFilePath = mediaCache.getPossiblePath(mediaUrl, mediaName)
            if (mediaCache.isCached(cachedFilePath)) {
                SMTLogger.i(TAG, "setting from cache")
                mNotificationData.mMediaLocalPath = cachedFilePath
            }

        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * mIsDownloadInProgress lives on the message object, not on the view. A second tap while a
     * download is running therefore only shows the spinner and does not start another download.
     */
    private fun download() {
        mNotificationData.mIsForInbox = true
        if (!mNotificationData.mIsDownloadInProgress) {
            mNotificationData.mIsDownloadInProgress = true
            SMTMediaDownloadManager().downloadMedia(
                context,
                mNotificationData,
                object : SMTMediaDownloadManager.MediaDownloadListener {
                    override fun onDownloadSuccess(notification: SMTInboxMessageData) {
                        try {

                            // The callback can arrive after this view has been rebound to another
                            // message. The downloaded message's flag is cleared in any case; the
                            // rest is acted on only when the trid still matches the message shown.
                            notification.mIsDownloadInProgress = false
                            if (notification.smtPayload.trid == mNotificationData.smtPayload.trid) {
                                mNotificationData.mIsDownloadInProgress = false
                                hideProgressBar()

                                // From here on, playAudio and the cache step below read the
                                // listener's copy of the message, including its mMediaLocalPath.
                                mNotificationData = notification
                                // Playback starts only if the card is still shown and attached.
                                // Either way, the file is cached below, so a later tap finds it
                                // through checkInCache.
                                if (isShown && isAttachedToWindow()) {
                                    playAudio()
                                } else {
                                    SMTLogger.e(
                                        TAG,
                                        "view isn't in focus so ignoring playback" +
                                                " isShown $isShown is attached ${isAttachedToWindow()}"
                                    )
                                }

                                // Saves under trid, underscore, then the URL's file name, which is
                                // the prefix checkInCache looks for. If URL() throws here, the
                                // catch skips caching, but playback has already been requested.
                                val fileCacheName = mNotificationData.smtPayload.trid + "_" +
                                        mediaCache.getNameFromUrl(URL(mNotificationData.smtPayload.mediaUrl))
                                mediaCache.cacheFromLocalPath(
                                    mNotificationData.mMediaLocalPath,
                                    fileCacheName
                                )

                            }
                        } catch (t: Throwable) {
                            SMTLogger.printStackTrace(t)
                        }
                    }

                    override fun onDownloadFailed(notification: SMTInboxMessageData) {
                        notification.mIsDownloadInProgress = false
                        // As on success, the downloaded message's flag is cleared in every case,
                        // and the spinner is hidden only when that message is still the one shown;
                        // no error is displayed.
                        if (notification.smtPayload.trid == mNotificationData.smtPayload.trid) {
                            mNotificationData.mIsDownloadInProgress = false
                            hideProgressBar()
                        }
                    }
                })

        } else {
            showProgressBar()

        }

    }

    /**
     * A null or empty mediaUrl shows an error instead of downloading. Any other URL shows the
     * spinner and hands off to download, whose success listener starts playback.
     */
    private fun downloadAudio() {
        if (mNotificationData.smtPayload.mediaUrl.isNullOrEmpty()) {
            SMTLogger.i(TAG, "Couldn't download due to an error in media file")
            hideProgressBar()
            val errorMsg = context.getString(R.string.inbox_error_in_media_url)
            showError(errorMsg)
        } else {
            // Play sound when the audio file is downloaded
            SMTLogger.i(TAG, "downloading...")
            showProgressBar()
            download()
        }
    }

    /**
     * Picks H:MM:SS, MM:SS or 00:SS from the largest nonzero unit. Example: 3,725,000 ms gives 1
     * h, 2 min, 5 s and prints 1:02:05; 65,000 ms prints 01:05; 999 ms rounds down to 0 s and
     * keeps 00:00. Hours wrap at 24, so 90,000,000 ms (25 h) prints 1:00:00. Negative input leaves
     * no unit above zero and returns 00:00.
     */
    private fun formatMilliSecondsToTime(milliseconds: Int): String {
        var displayString = "00:00"
        val millis = milliseconds.toLong()
        try {
            val hours = TimeUnit.MILLISECONDS.toHours(millis).toInt() % 24
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millis).toInt() % 60
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millis).toInt() % 60
            if (hours > 0) {
                displayString = String.format("%d:%02d:%02d", hours, minutes, seconds)
            } else if (minutes > 0) {
                displayString = String.format("%02d:%02d", minutes, seconds)
            } else if (seconds > 0) {
                displayString = String.format("00:%02d", seconds)
            }

        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
        return displayString
    }

    /**
     * With no local file, the message is downloaded and then played when the download finishes.
     * With a local file, the flag decides between pausing and playing.
     */
    private fun handleAudioPlayClick() {
        handleClick(null)
        checkInCache()
        if (mNotificationData.mMediaLocalPath.isNullOrEmpty()) {
            downloadAudio()
        } else {
            if (mIsAudioPlaying) {
                pauseAudio()
            } else {
                playAudio()
            }

        }
    }

    /**
     * hideProgressBar and showProgressBar swap the spinner and the play/pause icon, so only one of
     * the two is visible at a time.
     */
    private fun hideProgressBar() {
        mView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
        mView.findViewById<ImageView>(R.id.play_pause).visibility = View.VISIBLE
    }

    /**
     * Passing this as root attaches the inflated layout as this LinearLayout's own children, which
     * is then made vertical and full width. Any failure is only logged.
     */
    private fun initLayout() {
        try {
            mView = LayoutInflater.from(context)
                .inflate(R.layout.smt_inbox_audio_message_layout, this)
            mAudioSeekBar = mView.findViewById(R.id.seek_bar)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * Removing the receiver stops progress ticks from moving the seek bar while paused. A later
     * tap goes through playAudio, which registers it again.
     */
    private fun onPauseAudio() {

        try {
            LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(playerServiceBroadCastReceiver)
            setPlayButton()
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }

    }

    /**
     * Sends Action 5 with the message, then updates the UI directly instead of waiting for a
     * broadcast.
     */
    private fun pauseAudio() {
        if (mIsAudioPlaying) {
            try {
                val intent = Intent(context, SMTInboxAudioPlayerService::class.java)
                intent.putExtra("Action", 5)
                intent.putExtra("Notification", mNotificationData)
                context.startService(intent)
                onPauseAudio()
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }

        }
    }

    /**
     * The receiver for this trid is registered before the service is started with Action 4, so a
     * reply sent right away is not missed. The icon and flag change only when the PLAY broadcast
     * comes back.
     */
    private fun playAudio() {
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(
                playerServiceBroadCastReceiver,
                IntentFilter(mNotificationData.smtPayload.trid)
            )
            val intent = Intent(context, SMTInboxAudioPlayerService::class.java)
            intent.putExtra("Notification", mNotificationData)
            intent.putExtra("Action", 4)
            context.startService(intent)

        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * Runs when the user releases the seek bar and sends the position to the service with Action
     * 7. While not playing, dragging only moves the bar locally and nothing is sent.
     */
    private fun seekAudio(progress: Int?) {
        if (mIsAudioPlaying) {
            try {
                val intent = Intent(context, SMTInboxAudioPlayerService::class.java)
                intent.putExtra("Action", 7)
                intent.putExtra("Notification", mNotificationData)
                intent.putExtra("Progress", progress)
                context.startService(intent)

            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
        }
    }

    /**
     * Both values are in milliseconds for the labels and the seek bar alike. Example: (180000,
     * 65000) shows 01:05 of 03:00. The animated setProgress overload is used on O and newer; older
     * versions set progress directly. The (0, 0) call from onStopAudio shows 00:00 on both labels.
     */
    private fun setCurrentProgress(maxDuration: Int, progressRate: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mView.findViewById<TextView>(R.id.played_time).text =
                formatMilliSecondsToTime(progressRate)
            mView.findViewById<TextView>(R.id.audio_total_time).text =
                formatMilliSecondsToTime(maxDuration)
            mAudioSeekBar?.setProgress(progressRate, true)
        } else {
            mView.findViewById<TextView>(R.id.played_time).text =
                formatMilliSecondsToTime(progressRate)
            mView.findViewById<TextView>(R.id.audio_total_time).text =
                formatMilliSecondsToTime(maxDuration)
            mAudioSeekBar?.progress = progressRate
        }
        mAudioSeekBar?.max = maxDuration
    }

    /**
     * Taps on the card outside the play icon pass the message's deeplink to handleClick.
     */
    private fun setLayoutAction() {

        mView.setOnClickListener {
            handleClick(mNotificationData.smtPayload.deeplink)
        }
    }

    private fun setPauseButton() {
        mIsAudioPlaying = true
        mView.findViewById<ImageView>(R.id.play_pause).setImageResource(R.drawable.ic_inbox_pause_black_24dp)
    }

    private fun setPlayButton() {
        mIsAudioPlaying = false
        mView.findViewById<ImageView>(R.id.play_pause).setImageResource(R.drawable.ic_inbox_play_arrow_black_24dp)
    }

    /**
     * Only the end of a drag is acted on, so each gesture sends one seek request instead of one
     * per progress step.
     */
    private fun setSeekBarListener() {
        mAudioSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekAudio(seekBar?.progress)
            }
        })

    }

    /**
     * The spinner state comes from the message's own flag. Binding a message whose download is
     * still running shows the spinner; binding any other shows the play icon.
     */
    private fun setViewDetail() {
        mView.findViewById<AppCompatTextView>(R.id.tv_audio_title).text =
            SMTInboxUtility.parseHtml(mNotificationData.smtPayload.title)
        mView.findViewById<AppCompatTextView>(R.id.tv_timestamp).text =
            SMTInboxUtility.getFormattedTimeDifference(mNotificationData.smtPayload.publishedDate)
        mView.findViewById<AppCompatTextView>(R.id.tv_audio_content).text =
            SMTInboxUtility.parseHtml(mNotificationData.smtPayload.body)

        if (mNotificationData.smtPayload.subTitle.isNotEmpty()) {
            mView.findViewById<AppCompatTextView>(R.id.tv_subtitle).visibility = View.VISIBLE
            mView.findViewById<AppCompatTextView>(R.id.tv_subtitle).text =
                SMTInboxUtility.parseHtml(mNotificationData.smtPayload.subTitle)
        } else {
            mView.findViewById<AppCompatTextView>(R.id.tv_subtitle).visibility = View.GONE
        }
        mView.findViewById<ImageView>(R.id.play_pause)
            .setOnClickListener { handleAudioPlayClick() }
        setSeekBarListener()
        if (mNotificationData.mIsDownloadInProgress) {
            showProgressBar()
        } else {
            hideProgressBar()
        }
    }

    private fun showProgressBar() {
        mView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
        mView.findViewById<ImageView>(R.id.play_pause).visibility = View.GONE
    }

    /**
     * setViewDetail and setLayoutAction read mNotificationData, so they follow setData.
     */
    override fun setNotificationData(notification: SMTInboxMessageData) {
        setData(notification)
        setViewDetail()
        setLayoutAction()
        setBackgroundShape()
    }

    /**
     * Does nothing unless playing. Otherwise it tells the service to stop with Action 6 and resets
     * the card through onStopAudio.
     */
    private fun stopPlaying() {
        if (mIsAudioPlaying) {
            try {
                val intent = Intent(context, SMTInboxAudioPlayerService::class.java)
                intent.putExtra("Action", 6)
                intent.putExtra("Notification", mNotificationData)
                context.startService(intent)
                onStopAudio()
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
        }
    }

    /**
     * The receiver is dropped first, and then playback is stopped if it was running, so a card no
     * longer in a window does not keep audio going.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playerServiceBroadCastReceiver)
        stopPlaying()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // A window that turns INVISIBLE or GONE stops playback.
        if (visibility != View.VISIBLE) {
            stopPlaying()
        }
    }

}
