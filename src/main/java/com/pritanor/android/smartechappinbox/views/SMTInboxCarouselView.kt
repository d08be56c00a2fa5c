/*
 * Renders an inbox message whose payload holds a list of carousel items, either as a portrait
 * layout that shows two items side by side or as a landscape layout that shows one item at a time.
 * setNotificationData resets the state, inflates the layout chosen by the payload type, fills the
 * header texts and the first page, then runs fetchImage. fetchImage draws placeholders, then loads
 * images from the media cache or from already downloaded files, or else starts a download. Arrow
 * clicks move mCurrentIndex and redraw the visible slots, while item and card clicks pass
 * deeplinks to handleClick. isPortrait decides which of the two lateinit layout views every helper
 * touches, so it must be set before any of them runs.
 */
package com.pritanor.android.smartechappinbox.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.cache.SMTMediaCache
import com.pritanor.android.smartechappinbox.mediadownloader.SMTMediaDownloadManager
import com.pritanor.android.smartechappinbox.network.model.SMTCarousel
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxNotificationType
import com.pritanor.android.smartechappinbox.utility.SMTInboxUtility
import com.pritanor.android.utility.SMTCommonUtility
import java.net.URL

/**
 * One instance is bound to one message at a time through setNotificationData, and it can be
 * rebound later. Only the layout view that matches the current orientation is initialized, so
 * reading the other lateinit view throws UninitializedPropertyAccessException, which the
 * surrounding try blocks catch and log.
 */
internal class SMTInboxCarouselView(context: Context, attrs: AttributeSet?) :
    SMTBaseView(context, attrs) {

    /**
     * Tag used for every log line written by this view.
     */
    private val TAG = SMTInboxCarouselView::class.java.simpleName
    /**
     * In portrait this is the index of the item in the left slot, and the right slot shows the
     * next item. In landscape it is the index of the single item shown.
     */
    private var mCurrentIndex: Int = 0
    private lateinit var portraitView: View
    private lateinit var landscapeView: View
    /**
     * Cache for carousel images. Files are named with the message's tridOriginal and an underscore
     * in front of a name taken from the image URL.
     */
    private val mediaCache = SMTMediaCache(context)
    /**
     * Chooses between portraitView and landscapeView in every image and progress-bar helper.
     */
    private var isPortrait: Boolean = false

    override fun setNotificationData(notification: SMTInboxMessageData) {
        try {
            // The index, orientation and layout are reset first, because this view may be rebound
            // to a different message: the old values would index into the new carousel, and each
            // bind inflates its layout into this view again.
            mCurrentIndex = 0
            isPortrait = false
            removeAllViews()
            setData(notification)
            // With an empty carousel no layout is inflated, so neither lateinit view exists. The
            // later image and progress-bar calls then fail inside their own try blocks and are
            // only logged.
            if(mNotificationData.smtPayload.carousel.isNotEmpty()){
                // Only the CAROUSEL_PORTRAIT type gives the two-slot layout. Every other type,
                // including unknown ones, falls back to landscape.
                if(notification.smtPayload.type == SMTInboxNotificationType.CAROUSEL_PORTRAIT.type){
                    isPortrait = true
                    setPortraitView()
                }else{
                    isPortrait = false
                    setLandscapeView()
                }
            }else{
                SMTLogger.e(TAG, "No carousel item to display")
            }
            // Runs after the layout is filled, so the placeholders and images it sets replace the
            // ones setPortraitViewDetails loaded straight from the cache paths.
            fetchImage()
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    private fun setPortraitView() {
        portraitView = LayoutInflater.from(context)
            .inflate(R.layout.smt_inbox_carousel_portrait_layout, this)
        setBackgroundShape()
        portraitView.findViewById<TextView>(R.id.tv_portrait_carousel_title).text =
            SMTInboxUtility.parseHtml(mNotificationData.smtPayload.title)
        portraitView.findViewById<TextView>(R.id.tv_portrait_carousel_content).text =
            SMTInboxUtility.parseHtml(mNotificationData.smtPayload.body)
        // The timestamp shows a time difference from publishedDate as formatted by
        // SMTInboxUtility, not the raw date.
        portraitView.findViewById<TextView>(R.id.tv_timestamp).text = SMTInboxUtility.getFormattedTimeDifference(mNotificationData.smtPayload.publishedDate)

        // The subtitle is only made visible when it has text. Otherwise its visibility stays as
        // the inflated layout defines it.
        if (mNotificationData.smtPayload.subTitle.isNotEmpty()) {
            portraitView.findViewById<AppCompatTextView>(R.id.tv_subtitle).visibility = View.VISIBLE
            portraitView.findViewById<AppCompatTextView>(R.id.tv_subtitle).text =
                SMTInboxUtility.parseHtml(mNotificationData.smtPayload.subTitle)
        }
        // On the first page mCurrentIndex is 0, so the left slot always has an item here. The
        // right slot gets item 1 only when there are at least two items, so with one item it gets
        // null and is hidden.
        setPortraitViewDetails(
            if (mCurrentIndex <= mNotificationData.smtPayload.carousel.size - 1)
                mNotificationData.smtPayload.carousel[mCurrentIndex]
            else
                null
            ,
            if (mCurrentIndex + 1 <= mNotificationData.smtPayload.carousel.size - 1)
                mNotificationData.smtPayload.carousel[mCurrentIndex + 1]
            else
                null
        )

        // A page shows two items, so arrows are useful only with three or more. With one or two
        // items every item is already on screen and the arrows are removed from the layout.
        if (mNotificationData.smtPayload.carousel.size > 2) {
            portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_arrow).visibility =
                View.VISIBLE
            portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_arrow).visibility =
                View.VISIBLE

            portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_arrow).setOnClickListener{
                portraitLeftArrowClicked()
            }

            portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_arrow).setOnClickListener{
                portraitRightArrowClicked()
            }
        } else {
            portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_arrow).visibility =
                View.GONE
            portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_arrow).visibility =
                View.GONE
        }
    }

    private fun portraitLeftArrowClicked() {
        try {
            // Moves back two places. Kotlin's % keeps the sign of the dividend, so with 5 items
            // and mCurrentIndex 0 the result is -2, which the next line turns into 3, giving the
            // page of items 3 and 4.
            var leftIndex = (mCurrentIndex - 2) % mNotificationData.smtPayload.carousel.size
            if(leftIndex < 0)  // wrap a negative index around to the end of the carousel
                leftIndex += mNotificationData.smtPayload.carousel.size

            // Called before the new index is stored, so the base view sees the arrow click while
            // the old page is still current.
            handleLeftRightClickEvent()

            // The item to the right of the last slot wraps to the first. With 5 items and leftIndex
            // 4, rightIndex is 5 and becomes 0, so the last page pairs item 4 with item 0.
            var rightIndex = leftIndex + 1
            if (rightIndex >= mNotificationData.smtPayload.carousel.size) {
                if (rightIndex == mNotificationData.smtPayload.carousel.size) {
                    rightIndex = 0
                }
            }
            // The index is stored before the redraw, so a later arrow click starts from the page
            // now shown.
            mCurrentIndex = leftIndex
            setPortraitViewDetails(
                mNotificationData.smtPayload.carousel[leftIndex],
                mNotificationData.smtPayload.carousel[rightIndex]
            )
        }catch (e: Throwable){
            SMTLogger.printStackTrace(e)
        }
    }

    private fun portraitRightArrowClicked() {
        try {
            handleLeftRightClickEvent()
            // Moves forward two places, modulo the size. With 5 items the left index runs 0, 2, 4,
            // 1, 3, 0, and the page for 4 pairs item 4 with item 0.
            val leftIndex = (mCurrentIndex + 2) % mNotificationData.smtPayload.carousel.size
            var rightIndex = leftIndex + 1
            // The right slot wraps to item 0 when leftIndex is the last index.
            if (rightIndex > mNotificationData.smtPayload.carousel.size - 1) {
                rightIndex = 0
            }
            mCurrentIndex = leftIndex
            // Both slots always get a non-null item here, so the right slot is made visible again
            // if an earlier page had hidden it.
            setPortraitViewDetails(
                mNotificationData.smtPayload.carousel[leftIndex],
                mNotificationData.smtPayload.carousel[rightIndex]
            )
        }catch (e: Throwable){
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Fills the two portrait slots with an item's title, message and image, where the image is
     * read from the cache path computed by getCachedPath. A null item leaves its slot's old
     * content in place. Click actions are rebound first, so the slot listeners always match the
     * items drawn.
     */
    private fun setPortraitViewDetails(leftItem: SMTCarousel?, rightItem: SMTCarousel?) {
        try {
            setPortraitLayoutAction(leftItem,rightItem)
            if (leftItem != null) {
                portraitView.findViewById<TextView>(R.id.tv_portrait_left_carousel_title).text =
                    leftItem.imgTitle
                portraitView.findViewById<TextView>(R.id.tv_portrait_left_carousel_content).text =
                    leftItem.imgMsg

                val localCacheLeftImgPath = getCachedPath(leftItem)
                portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                    .setImageBitmap(
                        SMTCommonUtility.loadImageFromLocalStorage(localCacheLeftImgPath)
                    )
            }
            if (rightItem != null) {
                portraitView.findViewById<TextView>(R.id.tv_portrait_right_carousel_title).text =
                    rightItem.imgTitle
                portraitView.findViewById<TextView>(R.id.tv_portrait_right_carousel_content).text =
                    rightItem.imgMsg
                val localCacheRightImgPath = getCachedPath(rightItem)
                portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_image)
                    .setImageBitmap(
                        SMTCommonUtility.loadImageFromLocalStorage(localCacheRightImgPath)
                    )
            }
            // INVISIBLE rather than GONE keeps the right slot's space, so the left item keeps its
            // width on a single-item page.
            if (rightItem == null) {
                portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout).visibility =
                    View.INVISIBLE
            } else {
                portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout).visibility =
                    View.VISIBLE
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * setOnClickListener replaces the previous listener, so calling this on every page change
     * leaves each slot opening the deeplink of the item it currently shows. The card itself opens
     * the message deeplink.
     */
    private fun setPortraitLayoutAction(leftItem: SMTCarousel?, rightItem: SMTCarousel?) {
        portraitView.setOnClickListener {
            handleClick(mNotificationData.smtPayload.deeplink)
        }
        if (leftItem != null)
            portraitView.findViewById<LinearLayout>(R.id.ll_portrait_left_item_layout)
                .setOnClickListener {
                    handleClick(leftItem.imgDeeplink)
                }

        if (rightItem != null)
            portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout)
                .setOnClickListener {
                    handleClick(rightItem.imgDeeplink)
                }
    }

    /**
     * Builds the single-item layout. Unlike portrait, the card click action is set before the
     * texts are filled.
     */
    private fun setLandscapeView() {
        landscapeView = LayoutInflater.from(context)
            .inflate(R.layout.smt_inbox_carousel_landscape_layout, this)
        setBackgroundShape()
        setLandscapeLayoutAction()
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_title).text =
            SMTInboxUtility.parseHtml(mNotificationData.smtPayload.title)
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_content).text =
            SMTInboxUtility.parseHtml(mNotificationData.smtPayload.body)
        landscapeView.findViewById<TextView>(R.id.tv_timestamp).text =
            SMTInboxUtility.getFormattedTimeDifference(mNotificationData.smtPayload.publishedDate)

        if (mNotificationData.smtPayload.subTitle.isNotEmpty()) {
            landscapeView.findViewById<AppCompatTextView>(R.id.tv_subtitle).visibility = View.VISIBLE
            landscapeView.findViewById<AppCompatTextView>(R.id.tv_subtitle).text =
                SMTInboxUtility.parseHtml(mNotificationData.smtPayload.subTitle)
        }

        // Safe only because setNotificationData calls this with a non-empty carousel and
        // mCurrentIndex reset to 0.
        setLandscapeViewDetails(mNotificationData.smtPayload.carousel[mCurrentIndex])

        // Since one item is shown at a time, arrows are wired whenever there are at least two.
        // With exactly one item they stay visible but are disabled, and no listener is attached.
        if (mNotificationData.smtPayload.carousel.size > 1) {
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_left_arrow)
                .setOnClickListener {
                    landscapeLeftArrowClicked()
                }

            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_right_arrow)
                .setOnClickListener {
                    landscapeRightArrowClicked()
                }
        } else {
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_left_arrow).isEnabled =
                false
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_right_arrow).isEnabled =
                false
        }
    }

    private fun landscapeLeftArrowClicked() {
        try {
            handleLeftRightClickEvent()
            // Steps back one place and wraps from the first item to the last. With 4 items an
            // index of 0 becomes 4 - 1 = 3, and an index of 2 becomes 1.
            mCurrentIndex =
                (if (mCurrentIndex == 0) mNotificationData.smtPayload.carousel.size else mCurrentIndex) - 1
            setLandscapeViewDetails(mNotificationData.smtPayload.carousel[mCurrentIndex])
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    private fun landscapeRightArrowClicked() {
        try {
            handleLeftRightClickEvent()

            // Steps forward one place and wraps from the last item back to 0. With 4 items, 3
            // becomes 0.
            mCurrentIndex =
                if (mCurrentIndex == mNotificationData.smtPayload.carousel.size - 1) 0 else mCurrentIndex + 1

            setLandscapeViewDetails(mNotificationData.smtPayload.carousel[mCurrentIndex])

        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Shared by both orientations' arrow handlers. A failure inside handleClick(null) is logged
     * here, so the index change and redraw that follow still happen.
     */
    private fun handleLeftRightClickEvent() {
        try {
            handleClick(null)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Redraws the single landscape slot for one item and points the item layout's click at that
     * item's deeplink. The image is chosen by setBitmapImage with setImage true, so it prefers the
     * downloaded file over the cached copy.
     */
    private fun setLandscapeViewDetails(carousel: SMTCarousel) {
        landscapeView.findViewById<LinearLayout>(R.id.ll_landscape_carousel_item_layout)
            .setOnClickListener {
                handleClick(carousel.imgDeeplink)
            }
        setBitmapImage(true, carousel, null)
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_image_title).text =
            carousel.imgTitle
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_image_description).text =
            carousel.imgMsg
    }

    /**
     * Clicks on the card outside the item layout open the message's own deeplink.
     */
    private fun setLandscapeLayoutAction() {
        landscapeView.setOnClickListener {
            handleClick(mNotificationData.smtPayload.deeplink)
        }
    }

    /**
     * Takes the items of the current page, puts placeholder images in their slots, then lets
     * checkInCache pick the real source. If getCarouselItems returns null, for example with an
     * empty carousel, no placeholder is drawn and checkInCache receives null.
     */
    private fun fetchImage() {
        try {
            val carouselItems = getCarouselItems(mNotificationData)
            if(carouselItems !=null) {
                setBitmapImage(false,carouselItems.first, carouselItems.second) // set a static place holder if all media files is not downloaded
            }
            checkInCache(carouselItems)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Only the first item's cache entry decides which path is taken. That entry is looked up under
     * the "tridOriginal_" prefix, the name it was cached under.
     */
    private fun checkInCache(carouselItems: Pair<SMTCarousel, SMTCarousel?>?) {
        try{
            val cacheNamePrefix =
                mNotificationData.smtPayload.tridOriginal + "_"

            // The cache check runs on the first item of the current page only. If that item is
            // cached, every slot on the page is loaded from cache paths, even when the second item
            // was never cached.
            if (mediaCache.isCached(mediaCache.getPossiblePath(URL(carouselItems?.first?.imgUrl), cacheNamePrefix))) {
                SMTLogger.i(TAG, "setting from cache")
                setCachedBitmapImage(mediaCache.getPossiblePath(URL(carouselItems?.first?.imgUrl), cacheNamePrefix),carouselItems?.first, carouselItems?.second)
            }else{
                // If the first item is not cached but every item already has a downloaded file,
                // the files are used directly and no download is started.
                if(hasDownloadedImages()) {
                    SMTLogger.i(TAG,"else part")
                    setBitmapImage(true,carouselItems?.first, carouselItems?.second)
                }else{
                    SMTLogger.i(TAG,"downloading...")
                    showProgressBar()
                    downloadImage()
                    // Returning here skips hideProgressBar, so the spinner started above stays
                    // visible until a download callback for this message hides it.
                    return
                }
            }
            hideProgressBar()
        }catch (e: Throwable){
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * True only when every carousel item has a non-empty mMediaLocalPath. With 3 items and one
     * empty path the result is false, and an empty carousel gives true.
     */
    private fun hasDownloadedImages():Boolean {
        var result = true
        mNotificationData.smtPayload.carousel.forEach {
            if(it.mMediaLocalPath.isEmpty()){
                result = false
            }
        }
        return result
    }

    /**
     * Keyed by tridOriginal, like the names written in onDownloadSuccess.
     */
    fun getCachedPath(item: SMTCarousel): String{
        return mediaCache.getPossiblePath(
            URL(item.imgUrl),
            mNotificationData.smtPayload.tridOriginal + "_"
        )
    }

    /**
     * When setImage is true, each slot uses the item's downloaded file if it has one. If not, and
     * the item is cached, the slot uses the cached copy. When setImage is false, placeholders are
     * drawn. In landscape, secondItem is ignored.
     */
    private fun setBitmapImage(setImage:Boolean,firstItem:SMTCarousel?,secondItem: SMTCarousel?) {
        try {
            // Placeholders and real images go into the same ImageViews, so a later call with
            // setImage true overwrites the placeholder bitmaps set by fetchImage.
            if (setImage) {
                if (isPortrait) {
                    if (firstItem != null) {
                        val localCacheImgPath = getCachedPath(firstItem)

                        // The cached copy is used only when the item has no downloaded file and
                        // the cache reports its path as present. In every other case the
                        // downloaded path is used.
                        portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                            .setImageBitmap(
                                SMTCommonUtility.loadImageFromLocalStorage((if (!mediaCache.isCached(
                                        localCacheImgPath
                                    ) || firstItem.mMediaLocalPath.isNotEmpty()
                                ) firstItem.mMediaLocalPath else localCacheImgPath))
                            )
                    }
                    if (secondItem != null) {
                        val localCacheImgPath = getCachedPath(secondItem)
                        portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_image)
                            .setImageBitmap(
                                SMTCommonUtility.loadImageFromLocalStorage((if (!mediaCache.isCached(
                                        localCacheImgPath
                                    ) || secondItem.mMediaLocalPath.isNotEmpty()
                                ) secondItem.mMediaLocalPath else localCacheImgPath))
                            )
                    }
                } else {
                    if (firstItem != null) {
                        val localCacheImgPath = getCachedPath(firstItem)

                        landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_image)
                            .setImageBitmap(
                                SMTCommonUtility.loadImageFromLocalStorage((if (!mediaCache.isCached(
                                        localCacheImgPath
                                    ) || firstItem.mMediaLocalPath.isNotEmpty()
                                ) firstItem.mMediaLocalPath else localCacheImgPath))
                            )
                    }
                }
            } else {
                // loading static place holder image if all media files are not downloaded.
                if (isPortrait) {
                    portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                        .setImageBitmap(
                            SMTCommonUtility.getBitmapFromResId(context, R.drawable.ic_baseline_image_search_24)
                        )

                    portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_image)
                        .setImageBitmap(
                            SMTCommonUtility.getBitmapFromResId(context, R.drawable.ic_baseline_image_search_24)
                        )
                }else{
                    landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_image)
                        .setImageBitmap(
                            SMTCommonUtility.getBitmapFromResId(context, R.drawable.ic_baseline_image_search_24)
                        )
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Each slot's path is recomputed with getCachedPath from its own item, so the cachePath
     * argument does not decide what is drawn.
     */
    private fun setCachedBitmapImage(cachePath: String,firstItem:SMTCarousel?,secondItem: SMTCarousel?) {
        try {
            if (isPortrait) {
                if (firstItem != null) {
                    val localCacheImgPath = getCachedPath(firstItem)

                    portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                        .setImageBitmap(
                            SMTCommonUtility.loadImageFromLocalStorage(localCacheImgPath)
                        )
                }
                if (secondItem != null) {
                    val localCacheImgPath = getCachedPath(secondItem)
                    portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_image)
                        .setImageBitmap(
                            SMTCommonUtility.loadImageFromLocalStorage(localCacheImgPath)
                        )
                }
            } else {
                if (firstItem != null) {
                    val localCacheImgPath = getCachedPath(firstItem)

                    landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_image)
                        .setImageBitmap(
                            SMTCommonUtility.loadImageFromLocalStorage(localCacheImgPath)
                        )
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Returns the current page's items as a pair. The second item is null in landscape, and in
     * portrait when the left item is the last one. With 3 items and mCurrentIndex 2 the result is
     * item 2 paired with null. It returns null when the trids differ or when indexing fails.
     */
    private fun getCarouselItems(data: SMTInboxMessageData):Pair<SMTCarousel,SMTCarousel?>? {
        try {
            // Both callers pass mNotificationData itself, so the pair is built whenever the
            // current index is in range.
            if (data.smtPayload.trid == mNotificationData.smtPayload.trid) {
                val firstItem = mNotificationData.smtPayload.carousel[mCurrentIndex]
                val secondItem =
                    if (isPortrait && (mCurrentIndex + 1 <= mNotificationData.smtPayload.carousel.size - 1))
                        mNotificationData.smtPayload.carousel[mCurrentIndex + 1]
                    else
                        null
                return Pair(firstItem, secondItem)
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
        return null
    }

    /**
     * Starts at most one download per message object. The in-progress flag lives on the message
     * data rather than on this view, so binding the same object again while its download runs
     * starts no second download.
     */
    private fun downloadImage() {
        // Set before the guard, so it is set even when a download is already running.
        mNotificationData.mIsForInbox = true
        if (!mNotificationData.mIsDownloadInProgress) {
            mNotificationData.mIsDownloadInProgress = true
            SMTMediaDownloadManager().downloadMedia(context,mNotificationData, object :
                SMTMediaDownloadManager.MediaDownloadListener {
                override fun onDownloadSuccess(notification: SMTInboxMessageData) {
                    try {
                        // The callback may arrive after this view has been rebound to another
                        // message. The downloaded message's flag is cleared and its files are
                        // cached in any case; the trid check keeps them off the message shown now.
                        notification.mIsDownloadInProgress = false
                        for (carousel in notification.smtPayload.carousel) {
                            val fileCacheName =
                                notification.smtPayload.tridOriginal + "_"+ mediaCache.getNameFromUrl(URL(carousel.imgUrl))

                            mediaCache.cacheFromLocalPath(carousel.mMediaLocalPath,fileCacheName)
                        }
                        // Only when the view still shows the same trid is the view updated. The
                        // returned object then replaces mNotificationData, so hasDownloadedImages
                        // and setBitmapImage see the new local paths.
                        if (notification.smtPayload.trid == mNotificationData.smtPayload.trid) {
                            mNotificationData.mIsDownloadInProgress = false
                            mNotificationData = notification
                            hideProgressBar()
                            // Redraws only the current page. Images for other pages are read again
                            // when the user navigates to them.
                            val carouselItems = getCarouselItems(mNotificationData)
                            if(carouselItems !=null) {
                                setBitmapImage(true,carouselItems.first, carouselItems.second)
                            }
                        }
                    } catch (e: Throwable) {
                        SMTLogger.printStackTrace(e)
                    }
                }

                // On failure the flag is cleared on both objects, so the next bind can try again.
                // The spinner is hidden only if the same message is still shown, and the
                // placeholders stay in place.
                override fun onDownloadFailed(notification: SMTInboxMessageData) {
                    notification.mIsDownloadInProgress = false
                    if (notification.smtPayload.trid == mNotificationData.smtPayload.trid) {
                        hideProgressBar()
                        mNotificationData.mIsDownloadInProgress = false
                    }
                }
            })
        }
    }

    /**
     * Uses the progress bars of the layout that matches isPortrait: two bars for the portrait
     * slots, one for landscape.
     */
    private fun hideProgressBar() {
        if (isPortrait) {
            portraitView.findViewById<ProgressBar>(R.id.left_loading_progressBar).visibility =
                View.GONE
            portraitView.findViewById<ProgressBar>(R.id.right_loading_progressBar).visibility =
                View.GONE
        }else  {
            landscapeView.findViewById<ProgressBar>(R.id.landscape_carousel_loading_progressBar).visibility =
                View.GONE
        }
    }

    /**
     * Called only from checkInCache when a download is about to start. The bars stay until
     * hideProgressBar runs from a later cache hit or from a download callback.
     */
    private fun showProgressBar() {
        if (isPortrait) {
            portraitView.findViewById<ProgressBar>(R.id.left_loading_progressBar).visibility =
                View.VISIBLE
            portraitView.findViewById<ProgressBar>(R.id.right_loading_progressBar).visibility =
                View.VISIBLE
        } else {
            landscapeView.findViewById<ProgressBar>(R.id.landscape_carousel_loading_progressBar).visibility =
                View.VISIBLE
        }
    }
}
