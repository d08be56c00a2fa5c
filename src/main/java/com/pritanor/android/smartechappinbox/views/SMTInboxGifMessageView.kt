/*
 * Shows an inbox message whose media is a GIF. Binding a message fills the text views, wires the
 * click handlers and shows a placeholder bitmap. It then takes the GIF from the media cache, or
 * from the message's local path, or downloads it while a progress bar is shown. A GifRetriever
 * decodes the bytes and reports frames: in preview mode only the first frame is kept and the play
 * icon appears, while tapping the play icon plays the GIF through to its last frame. Every bitmap
 * change is posted to a main-looper Handler, and the init block inflates the layout before any
 * bind can use it.
 */
package com.pritanor.android.smartechappinbox.views

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.cache.SMTMediaCache
import com.pritanor.android.smartechappinbox.mediadownloader.SMTDownloaderUtility
import com.pritanor.android.smartechappinbox.mediadownloader.SMTMediaDownloadManager
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxUtility
import com.pritanor.android.smartechappinbox.views.gif.GifRetriever
import com.pritanor.android.utility.SMTCommonUtility
import java.net.URL

/**
 * This is a view which is used to display gif image.
 */

class SMTInboxGifMessageView : SMTBaseView {
    private val TAG = SMTInboxGifMessageView::class.java.simpleName
    private lateinit var gifImageView: AppCompatImageView
    private var mGifImageRetriever: GifRetriever? = null
    private lateinit var imageInboxView: View
    /**
     * Preview frame shown again when the user pauses playback; it starts as the placeholder
     * drawable assigned in init.
     */
    private var mCurrentBitmapFrame: Bitmap
    private var mediaCache: SMTMediaCache
    /**
     * Bound to the main looper, so frame callbacks from any thread update the ImageView on the
     * main thread.
     */
    private val mMainUiHandler: Handler

    /**
     * Only this XML-style constructor exists; the property initializers above and the init block
     * run after the superclass constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Picks the source in a fixed order: cached file, then an existing mMediaLocalPath, then a
     * download. The cache key prefix is tridOriginal plus an underscore, e.g. "abc" becomes
     * "abc_". A malformed mediaUrl makes URL throw; that is logged and the placeholder stays.
     */
    private fun checkInCache() {
        try {
            val tridStr = mNotificationData.smtPayload.tridOriginal + "_"
            val url = URL(mNotificationData.smtPayload.mediaUrl)
            val possibleFilePath = mediaCache.getPossiblePath(url, tridStr)

            if (mediaCache.isCached(possibleFilePath)) {
                SMTLogger.i(TAG, "setting from cache")
                hideProgressBar()
                fetchGifFrameAndDisplay(possibleFilePath, true)
            } else {
                if (mNotificationData.mMediaLocalPath.isNullOrEmpty()) {
                    SMTLogger.i(TAG, "downloading...")
                    showProgressBar()
                    downloadGif()
                } else {
                    SMTLogger.i(TAG, "else part")
                    hideProgressBar()
                    // A null path makes fetchGifFrameAndDisplay read the bytes from
                    // mMediaLocalPath.
                    fetchGifFrameAndDisplay(null, true)
                }
            }
        } catch (th: Throwable) {
            SMTLogger.printStackTrace(th)
        }
    }

    /**
     * mIsDownloadInProgress lives on the message data, not the view, so rebinding the same message
     * while its download runs starts no second download. The flag is set before downloadMedia is
     * called.
     */
    private fun downloadGif() {

        mNotificationData.mIsForInbox = true

        if (!mNotificationData.mIsDownloadInProgress) {
            mNotificationData.mIsDownloadInProgress = true

            SMTMediaDownloadManager().downloadMedia(
                context, mNotificationData,
                object : SMTMediaDownloadManager.MediaDownloadListener {
                    override fun onDownloadFailed(notification: SMTInboxMessageData) {
                        try {
                            // This view may be recycled for another message while the download
                            // runs, so only a result whose tridOriginal matches the current
                            // message is applied; the downloaded message's flag is cleared always.
                            notification.mIsDownloadInProgress = false
                            if (notification.smtPayload.tridOriginal == mNotificationData.smtPayload.tridOriginal) {
                                mNotificationData.mIsDownloadInProgress = false
                                hideProgressBar()
                                // The returned message replaces the bound data and a preview is
                                // tried from its local path; any exception is logged.
                                setData(notification)
                                processGifImage()
                            }
                        } catch (th: Throwable) {
                            SMTLogger.printStackTrace(th)
                        }
                    }

                    override fun onDownloadSuccess(notification: SMTInboxMessageData) {
                        try {
                            notification.mIsDownloadInProgress = false
                            if (notification.smtPayload.tridOriginal == mNotificationData.smtPayload.tridOriginal) {
                                mNotificationData.mIsDownloadInProgress = false
                                hideProgressBar()
                                setData(notification)
                                processGifImage()
                                // The cache name uses the same tridOriginal-plus-underscore prefix
                                // as the lookup in checkInCache and handleGifPlayIconClick.
                                val fileCacheName = mNotificationData.smtPayload.tridOriginal + "_" +
                                        mediaCache.getNameFromUrl(URL(mNotificationData.smtPayload.mediaUrl))
                                mediaCache.cacheFromLocalPath(
                                    mNotificationData.mMediaLocalPath,
                                    fileCacheName
                                )
                            }
                        } catch (th: Throwable) {
                            SMTLogger.printStackTrace(th)
                        }
                    }
                })
        }
    }

    /**
     * The placeholder is shown with the play icon hidden (false) until a real frame arrives.
     */
    private fun fetchGif() {

        try {

            // An animation of the message shown before this bind is stopped, so that it posts no
            // more frames here.
            mGifImageRetriever?.stopAnimation()
            showGifImage(
                SMTCommonUtility.getBitmapFromResId(
                    context,
                    R.drawable.ic_baseline_image_search_24
                ),
                false
            )
            checkInCache()
        } catch (th: Throwable) {
            SMTLogger.printStackTrace(th)
        }
    }

    /**
     * With a null path the bytes come from mMediaLocalPath, otherwise from the given file. In
     * preview mode the first non-null frame stops the retriever. In play mode it runs until
     * currentFrameIndex equals frameCount - 1; with 10 frames it stops at index 9 and the play
     * icon returns.
     */
    private fun fetchGifFrameAndDisplay(path: String?, isForPreview: Boolean) {
        try {

            // A new retriever replaces any earlier one, which is stopped first; the frame listener
            // acts on its own retriever, since the field may change on the main thread meanwhile.
            mGifImageRetriever?.stopAnimation()
            val retriever = GifRetriever()
            mGifImageRetriever = retriever
            mGifImageRetriever?.setOnFrameAvailable { bitmap ->
                if (bitmap != null) {
                    var isAnimStopped = false

                    if ((retriever.currentFrameIndex == retriever.frameCount - 1)
                        || isForPreview) {
                        retriever.stopAnimation()
                        // The field is cleared only if it still holds this retriever, so a newer
                        // retriever started meanwhile is kept.
                        if (mGifImageRetriever == retriever) mGifImageRetriever = null
                        isAnimStopped = true
                    }

                    // Only preview frames are stored, so pausing brings back the preview image
                    // rather than the frame where playback stopped.
                    if (isForPreview)
                        mCurrentBitmapFrame = bitmap
                    showGifImage(bitmap, isAnimStopped)
                }
            }

            if (path == null) {
                mGifImageRetriever?.bytes = SMTDownloaderUtility.getGifBytes(
                    mNotificationData.mMediaLocalPath
                )
            } else {
                mGifImageRetriever?.bytes = SMTDownloaderUtility.getGifBytes(path)
            }

            mGifImageRetriever?.startAnimation()

        } catch (th: Throwable) {
            SMTLogger.printStackTrace(th)
        }
    }

    /**
     * setData runs first because the later steps read mNotificationData; fetchGif runs last, after
     * the texts and clicks are set.
     */
    override fun setNotificationData(notification: SMTInboxMessageData) {

        setData(notification)
        setViewDetail()
        setLayoutAction()
        setBackgroundShape()
        fetchGif()
    }

    /**
     * Toggles playback. If an animation is running, it stops it, restores the stored preview frame
     * and shows the play icon. Otherwise it plays the GIF fully, from the cached file if one
     * exists, else from mMediaLocalPath.
     */
    private fun handleGifPlayIconClick() {
        try {
            this.handleClick(null)

            if (mGifImageRetriever?.isAnimating == true) {
                showGifImage(mCurrentBitmapFrame, true)
                mGifImageRetriever?.stopAnimation()
                // Clearing the field sends the next tap to the play branch.
                mGifImageRetriever = null
                toggleGifPlayIcon(true)

            } else {

                val tridStr = mNotificationData.smtPayload.tridOriginal + "_"
                val url = URL(mNotificationData.smtPayload.mediaUrl)
                val possibleFilePath = mediaCache.getPossiblePath(url, tridStr)
                val localPath: String? =
                    if (mediaCache.isCached(possibleFilePath)) possibleFilePath else null
                toggleGifPlayIcon(false)
                fetchGifFrameAndDisplay(localPath, false)
            }

        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    private fun hideProgressBar() {
        val progressBar: ProgressBar = imageInboxView.findViewById(R.id.loadingProgressBar)
        progressBar.visibility = View.GONE
    }

    /**
     * Inflating with this view as root attaches the layout's children directly to this
     * LinearLayout. Failures are logged, leaving the lateinit views unset.
     */
    private fun initLayout() {
        try {
            imageInboxView = LayoutInflater.from(context)
                .inflate(R.layout.smt_inbox_gif_message_layout, this)

            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            setLayoutParams(layoutParams)
            orientation = VERTICAL


            gifImageView = findViewById(R.id.iv_gif_image_view)

        } catch (th: Throwable) {
            SMTLogger.printStackTrace(th)
        }
    }

    private fun processGifImage() {
        fetchGifFrameAndDisplay(null, true)
    }

    private fun setLayoutAction() {

        imageInboxView.setOnClickListener {
            handleClick(mNotificationData.smtPayload.deeplink)
        }

        val playIconIV: AppCompatImageView = findViewById(R.id.iv_gif_play_icon)

        playIconIV.setOnClickListener {
            handleGifPlayIconClick()
        }
    }

    private fun setViewDetail() {

        val titleTV: AppCompatTextView = imageInboxView.findViewById(R.id.tv_gif_title)
        titleTV.text = SMTInboxUtility.parseHtml(mNotificationData.smtPayload.title)

        val dateTV: AppCompatTextView = imageInboxView.findViewById(R.id.tv_timestamp)
        dateTV.text = SMTInboxUtility.getFormattedTimeDifference(
            mNotificationData.smtPayload.publishedDate
        )

        val messageTV: AppCompatTextView = imageInboxView.findViewById(R.id.tv_gif_message)
        messageTV.text = SMTInboxUtility.parseHtml(mNotificationData.smtPayload.body)

        // The subtitle view is visible only when there is text; a blank subtitle hides it, so a
        // recycled view does not keep the previous message's subtitle.
        if (mNotificationData.smtPayload.subTitle.isNotEmpty()) {
            imageInboxView.findViewById<AppCompatTextView>(R.id.tv_subtitle).visibility =
                View.VISIBLE
            imageInboxView.findViewById<AppCompatTextView>(R.id.tv_subtitle).text =
                SMTInboxUtility.parseHtml(mNotificationData.smtPayload.subTitle)
        } else {
            imageInboxView.findViewById<AppCompatTextView>(R.id.tv_subtitle).visibility = View.GONE
        }
    }

    /**
     * Each update is posted, so updates reach the UI in the order they were posted, even when
     * called from a frame callback.
     */
    private fun showGifImage(bitmap: Bitmap, isAnimStopped: Boolean) {
        mMainUiHandler.post {
            gifImageView.setImageBitmap(bitmap)
            toggleGifPlayIcon(isAnimStopped)
        }
    }

    private fun showProgressBar() {
        val progressBar: ProgressBar = imageInboxView.findViewById(R.id.loadingProgressBar)
        progressBar.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift when it
     * toggles.
     */
    private fun toggleGifPlayIcon(showPlayIcon: Boolean) {
        val playIconIV: AppCompatImageView = findViewById(R.id.iv_gif_play_icon)
        playIconIV.visibility = if (showPlayIcon) VISIBLE else INVISIBLE
    }

    /**
     * Runs after the property initializers above it. initLayout comes first because imageInboxView
     * and gifImageView are used by every later bind. The non-null fields without initializers get
     * their values here.
     */
    init {
        initLayout()
        mCurrentBitmapFrame =
            SMTCommonUtility.getBitmapFromResId(context, R.drawable.ic_baseline_image_search_24)
        mMainUiHandler = Handler(Looper.getMainLooper())
        mediaCache = SMTMediaCache(context)
    }
}
