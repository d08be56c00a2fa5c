/*
 * Tests the three message row views and SMTMediaPlayer against real downloads from
 * TestSupport.MediaServer and Robolectric's shadow media player. A create listener captures every
 * MediaPlayer the code makes in players, and each gets a 125-second length unless a test swaps the
 * media info. The audio tests run end to end: the views start SMTInboxAudioPlayerService,
 * deliverTo hands those start intents to a service instance by hand, and the test reads the row's
 * icon and time text back. The other tests cover rebinding a view to a new message, GIF frames and
 * caching, carousel paging and deeplinks, and a tap on the row.
 */
package com.pritanor.android.smartechappinbox

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.MediaServer
import com.pritanor.android.TestSupport.image
import com.pritanor.android.TestSupport.insertMessage
import com.pritanor.android.TestSupport.storedStatus
import com.pritanor.android.TestSupport.waitFor
import com.pritanor.android.smartechappinbox.helpers.SMTInboxAudioPlayerService
import com.pritanor.android.smartechappinbox.helpers.SMTMediaPlayer
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.network.model.SMTPayload
import com.pritanor.android.smartechappinbox.views.SMTInboxAudioView
import com.pritanor.android.smartechappinbox.views.SMTInboxCarouselView
import com.pritanor.android.smartechappinbox.views.SMTInboxGifMessageView
import com.pritanor.android.smartechappinbox.views.activity.SMTInboxActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SMTInboxMessageViewsTest {

    /**
     * Read on each use, so it follows the application of the current test.
     */
    private val application get() = RuntimeEnvironment.getApplication()
    /**
     * Kept in creation order; tests tell players apart by index.
     */
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        // From here on, every player created is added to players.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // A length of 125000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(125_000, 0) }
    }

    private fun launch(): SMTInboxActivity {
        // No extras, so the fragment's arguments are null.
        val activity = Robolectric.buildActivity(SMTInboxActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun SMTInboxActivity.row(position: Int = 0) =
        findViewById<RecyclerView>(R.id.notifications_list).findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.imagePath(id: Int) =
        shadowOf((findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap).createdFromPath ?: ""

    private fun View.imageResource(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    private fun message(trid: String, type: String = "audio", mediaUrl: String = "", subTitle: String = "", carousel: List<String> = emptyList()) =
        SMTInboxMessageData(SMTPayload(JSONObject().put("trid", trid).put("tridOriginal", "$trid-original").put("type", type)
            .put("subTitle", subTitle).put("mediaUrl", mediaUrl).put("carousel", JSONArray(carousel.map { JSONObject().put("imgUrl", it) }))), null)

    /** Hands what the views started to the player service, as Android would. */
    private fun deliverTo(service: SMTInboxAudioPlayerService) {
        // Robolectric records startService calls instead of running them, so each recorded intent
        // goes to onStartCommand in order.
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: break
            service.onStartCommand(intent, 0, 1)
        }
        // Idles so results the service posts to the main thread reach the row.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun audioDownloadsCachesPlaysPausesAndPlaysAgain() {
        // The shadow player plays from its media info, so three bytes are enough for the file.
        MediaServer(mapOf("voice.mp3" to byteArrayOf(1, 2, 3))).use { server ->
            insertMessage("a1", mediaUrl = server.url("voice.mp3"))
            val row = launch().row()
            // Animations off, as a device may have them: the seek bar's animated ticks would move the clock to the end.
            ValueAnimator.setDurationScale(0f)
            // The first tap downloads in the background and then starts the service; waitFor polls
            // until that start is recorded.
            row.findViewById<View>(R.id.play_pause).performClick()
            waitFor { shadowOf(application).peekNextStartedService() != null }
            // Cached under smt_inbox_media as trid, underscore, then the file name.
            assertTrue(TestSupport.context.cacheDir.resolve("smt_inbox_media/a1_voice.mp3").isFile)

            // A real service instance, since Robolectric does not create one from startService.
            val service = Robolectric.buildService(SMTInboxAudioPlayerService::class.java).create().get()
            deliverTo(service)
            assertTrue(players.single().isPlaying)
            assertEquals(R.drawable.ic_inbox_pause_black_24dp, row.imageResource(R.id.play_pause))
            // 125000 ms is shown as 02:05.
            assertEquals("02:05", row.text(R.id.audio_total_time))

            // The second tap pauses the same player and the third resumes it; players.single()
            // shows that no second player is made.
            row.findViewById<View>(R.id.play_pause).performClick()
            deliverTo(service)
            assertFalse(players.single().isPlaying)
            assertEquals(R.drawable.ic_inbox_play_arrow_black_24dp, row.imageResource(R.id.play_pause))

            row.findViewById<View>(R.id.play_pause).performClick()
            deliverTo(service)
            assertTrue(players.single().isPlaying)
            assertEquals(R.drawable.ic_inbox_pause_black_24dp, row.imageResource(R.id.play_pause))
            // One request in all: the later taps use the cached file.
            assertEquals(1, server.requests.get())
        }
    }

    @Test
    fun audioErrorsShowTheirMessages() {
        insertMessage("a1")
        // No media URL, so the tap only shows the bad-URL toast.
        launch().row().findViewById<View>(R.id.play_pause).performClick()
        assertEquals(application.getString(R.string.inbox_error_in_media_url), ShadowToast.getTextOfLatestToast())

        // Players made from now on report an error 10 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(125_000, 0).apply { scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
        }
        MediaServer(mapOf("broken.mp3" to byteArrayOf(1))).use { server ->
            insertMessage("a2", mediaUrl = server.url("broken.mp3"), publishedDate = "2026-12-02 10:00:00")
            val row = launch().row()
            row.findViewById<View>(R.id.play_pause).performClick()
            waitFor { shadowOf(application).peekNextStartedService() != null }
            deliverTo(Robolectric.buildService(SMTInboxAudioPlayerService::class.java).create().get())
            // Moves the clock 50 ms, past the error, before the error toast and the play icon are
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            assertEquals(application.getString(R.string.inbox_audio_play_error), ShadowToast.getTextOfLatestToast())
            assertEquals(R.drawable.ic_inbox_play_arrow_black_24dp, row.imageResource(R.id.play_pause))
        }
    }

    @Test
    fun mediaPlayerBroadcastsByTridAndASecondMessageStopsTheFirst() {
        val actions = ArrayList<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Records each broadcast as action:AudioAction, where the action is the message's
                // trid.
                actions.add(intent.action + ":" + intent.getIntExtra("AudioAction", -1))
            }
        }
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, IntentFilter("t1").apply { addAction("t2") })
        // The local path is set directly, so no download is needed.
        fun message(trid: String) = message(trid, "audio").apply { mMediaLocalPath = "/media/$trid.mp3" }
        val player = SMTMediaPlayer(application)

        player.play(message("t1"))
        shadowOf(Looper.getMainLooper()).idle()
        // Playing t1 broadcasts t1 with 1; pausing t2, which is not playing, leaves t1's player
        // running.
        assertEquals(listOf("t1:1"), actions)
        player.pause(message("t2"))
        assertTrue(players.single().isPlaying)

        player.play(message("t2"))
        shadowOf(Looper.getMainLooper()).idle()
        // Playing t2 first broadcasts t1 with 0, then t2 with 1, and stops the first player.
        assertEquals(listOf("t1:1", "t1:0", "t2:1"), actions)
        assertFalse(players.first().isPlaying)
        // Stopping t1, no longer current, leaves t2 playing; stopping t2 broadcasts t2 with 0.
        player.stop(message("t1"))
        assertTrue(players.last().isPlaying)
        player.stop(message("t2"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("t2:0", actions.last())
    }

    @Test
    fun mediaPlayerReleasesThePlayersItStopsOrReplacesAndReportsRefusedFocus() {
        val errors = ArrayList<Int>()
        LocalBroadcastManager.getInstance(application).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { errors.add(intent.getIntExtra("AudioAction", -1)) }
        }, IntentFilter("t4"))
        fun message(trid: String) = message(trid, "audio").apply { mMediaLocalPath = "/media/$trid.mp3" }
        // END is the state a MediaPlayer enters once released.
        fun released(index: Int) = shadowOf(players[index]).state == ShadowMediaPlayer.State.END
        val player = SMTMediaPlayer(application)

        player.play(message("t1"))
        shadowOf(Looper.getMainLooper()).idle()
        player.pause(message("t1"))
        player.stop(message("t1"))
        // Pause and then stop release player 0.
        assertTrue(released(0))

        // A 100 ms clip: 300 ms later it has played out and player 1 is released.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        player.play(message("t2"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(released(1))

        // A 50 ms preparation delay; a second play of t3 before it is prepared releases player 2.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(125_000, 50) }
        player.play(message("t3"))
        player.play(message("t3"))
        assertTrue(released(2))
        player.stop(message("t3"))

        // With audio focus refused, t4's only broadcast is SMTMediaPlayer.Action.ERROR.
        shadowOf(application.getSystemService(AudioManager::class.java)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        player.play(message("t4"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(SMTMediaPlayer.Action.ERROR), errors)
        // Four players were created over the whole test.
        assertEquals(4, players.size)
    }

    @Test
    fun aRecycledAudioViewShowsItsNewMessageAndTheOldOneCanDownloadAgain() {
        // No files are served, so every request gets a 404 and the download fails.
        MediaServer(emptyMap()).use { server ->
            val first = message("a1", mediaUrl = server.url("missing.mp3"), subTitle = "first")
            val view = SMTInboxAudioView(application, null)
            view.setNotificationData(first)
            view.findViewById<View>(R.id.play_pause).performClick()
            // The tap starts first's download; the view is then rebound to a2, which has no
            // subtitle.
            view.setNotificationData(message("a2"))
            assertEquals(View.GONE, view.findViewById<View>(R.id.tv_subtitle).visibility)
            // first's download flag clears once the download fails, so it can be tried again.
            waitFor { !first.mIsDownloadInProgress }
        }
    }

    @Test
    fun aRecycledGifViewStopsTheOldAnimationShowsItsNewMessageAndTheOldOneCanDownloadAgain() {
        // Six solid frames of 20 ms each.
        val gif = image("gif", 0x000000, 0x00FF00, 0xFF0000, 0x0000FF, 0xFFFF00, 0xFFFFFF)
        MediaServer(mapOf("anim.gif" to gif)).use { server ->
            val view = SMTInboxGifMessageView(application, null)
            view.setNotificationData(message("g1", "gif", server.url("anim.gif"), subTitle = "first"))
            // The play icon shows once the GIF is downloaded and drawn.
            waitFor { view.findViewById<View>(R.id.iv_gif_play_icon).visibility == View.VISIBLE }
            view.findViewById<View>(R.id.iv_gif_play_icon).performClick()

            val failing = message("g2", "gif", server.url("missing.gif"))
            // g2 points at a missing file, and g3, with no URL, replaces it at once.
            view.setNotificationData(failing)
            view.setNotificationData(message("g3", "gif"))
            // Gives the old animation and the failing download time to finish before the checks.
            Thread.sleep(300)
            waitFor { !failing.mIsDownloadInProgress }
            val shown = (view.findViewById<ImageView>(R.id.iv_gif_image_view).drawable as BitmapDrawable).bitmap
            // g3 shows the ic_baseline_image_search_24 resource, not a frame left from g1.
            assertEquals(R.drawable.ic_baseline_image_search_24, shadowOf(shown).createdFromResId)
            assertEquals(View.GONE, view.findViewById<View>(R.id.tv_subtitle).visibility)
        }
    }

    @Test
    fun aRecycledCarouselViewKeepsOneLayoutAndCachesTheOldMessagesDownload() {
        MediaServer(mapOf("p0.png" to image("png", 0x111111), "p1.png" to image("png", 0x222222))).use { server ->
            val first = message("c5", "carousel_portrait", carousel = listOf(server.url("p0.png"), server.url("p1.png")))
            val view = SMTInboxCarouselView(application, null)
            view.setNotificationData(first)
            view.setNotificationData(message("c6", "carousel_portrait", carousel = listOf(server.url("p0.png"))))
            // Still one child: rebinding replaces the layout instead of adding another.
            assertEquals(1, view.childCount)
            waitFor { !first.mIsDownloadInProgress }
            // The old message's second image is still cached, named with c5-original and the file
            // name.
            assertTrue(TestSupport.context.cacheDir.resolve("smt_inbox_media/c5-original_p1.png").isFile)
        }
    }

    @Test
    fun gifShowsItsFirstFramePlaysToTheLastAndIsReadFromTheCacheLater() {
        val black = 0x000000
        val white = 0xFFFFFF
        MediaServer(mapOf("anim.gif" to image("gif", black, 0x00FF00, white))).use { server ->
            insertMessage("g1", type = "gif", mediaUrl = server.url("anim.gif"))
            // A row shows a colour when the play icon is visible and pixel 0,0 of the image, with
            // alpha masked off, equals that colour.
            fun View.shows(color: Int) = findViewById<View>(R.id.iv_gif_play_icon).visibility == View.VISIBLE &&
                    ((findViewById<ImageView>(R.id.iv_gif_image_view).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
                        ?.and(0xFFFFFF) == color)

            val row = launch().row()
            // Before any tap, the first frame, black, is shown.
            waitFor { row.shows(black) }
            row.findViewById<View>(R.id.iv_gif_play_icon).performClick()
            // The icon turns INVISIBLE while the animation plays.
            assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.iv_gif_play_icon).visibility)
            // Plays through to the last frame, white.
            waitFor { row.shows(white) }

            val later = launch().row()
            // A new activity shows the first frame from the cache; the server still counts one
            // request.
            waitFor { later.shows(black) }
            assertEquals(1, server.requests.get())
        }
    }

    @Test
    fun portraitCarouselPagesTwoAtATimeAndOpensAnItemsDeeplink() {
        // Three PNGs in 0x111111, 0x222222 and 0x333333.
        val files = (0..2).associate { "p$it.png" to image("png", 0x111111 * (it + 1)) }
        MediaServer(files).use { server ->
            insertMessage("c1", type = "carousel_portrait", carousel = (0..2).map { server.url("p$it.png") to "app://item$it" })
            val row = launch().row()
            // Waits for the right-hand image, whose file name holds trid, item index and file
            // name.
            waitFor { row.imagePath(R.id.iv_portrait_right_carousel_image).endsWith("c1_1_p1.png") }
            fun page() = row.text(R.id.tv_portrait_left_carousel_title) to row.text(R.id.tv_portrait_right_carousel_title)
            // Pages hold two items; with three items, one right tap shows item2 then item0, and
            // two left taps give item1 then item2.
            assertEquals("item0" to "item1", page())
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.iv_portrait_left_carousel_arrow).visibility)

            row.findViewById<View>(R.id.iv_portrait_right_carousel_arrow).performClick()
            assertEquals("item2" to "item0", page())
            row.findViewById<View>(R.id.iv_portrait_left_carousel_arrow).performClick()
            row.findViewById<View>(R.id.iv_portrait_left_carousel_arrow).performClick()
            assertEquals("item1" to "item2", page())

            // Tapping the left item opens its deeplink and stores the message as clicked.
            row.findViewById<View>(R.id.ll_portrait_left_item_layout).performClick()
            assertEquals("app://item1", shadowOf(application).nextStartedActivity.dataString)
            assertEquals("clicked", storedStatus("c1"))

            val later = launch().row()
            // A later launch reads the cached file named with tridOriginal; three requests in all,
            // one per image.
            assertTrue(later.imagePath(R.id.iv_portrait_left_carousel_image).endsWith("smt_inbox_media/c1-original_p0.png"))
            assertEquals(3, server.requests.get())

            insertMessage("c2", type = "carousel_portrait", carousel = (0..1).map { server.url("p$it.png") to "" }, publishedDate = "2026-12-02 10:00:00")
            // With only two items, the left arrow is hidden.
            assertEquals(View.GONE, launch().row().findViewById<View>(R.id.iv_portrait_left_carousel_arrow).visibility)
        }
    }

    @Test
    fun landscapeCarouselPagesOneAtATime() {
        MediaServer(mapOf("l0.png" to image("png", 0xAA0000), "l1.png" to image("png", 0x00AA00))).use { server ->
            insertMessage("c3", type = "carousel_landscape", carousel = listOf(server.url("l0.png") to "", server.url("l1.png") to ""))
            val row = launch().row()
            waitFor { row.imagePath(R.id.iv_landscape_carousel_image).endsWith("c3_0_l0.png") }
            // One item at a time: right shows item1, then wraps round to item0; left goes back to
            // item1.
            row.findViewById<View>(R.id.iv_landscape_carousel_right_arrow).performClick()
            assertEquals("item1", row.text(R.id.tv_landscape_carousel_image_title))
            row.findViewById<View>(R.id.iv_landscape_carousel_right_arrow).performClick()
            assertEquals("item0", row.text(R.id.tv_landscape_carousel_image_title))
            row.findViewById<View>(R.id.iv_landscape_carousel_left_arrow).performClick()
            assertEquals("item1", row.text(R.id.tv_landscape_carousel_image_title))

            val later = launch().row()
            assertTrue(later.imagePath(R.id.iv_landscape_carousel_image).endsWith("smt_inbox_media/c3-original_l0.png"))
            // Two requests in all; the later launch used the cache.
            assertEquals(2, server.requests.get())

            insertMessage("c4", type = "carousel_landscape", carousel = listOf(server.url("l0.png") to ""), publishedDate = "2026-12-02 10:00:00")
            // With a single item, the right arrow is disabled.
            assertFalse(launch().row().findViewById<View>(R.id.iv_landscape_carousel_right_arrow).isEnabled)
        }
    }

    @Test
    fun aMessageTapRecordsTheClickAndOpensItsDeeplink() {
        insertMessage("a1", deeplink = "app://offers")
        // Tapping the row itself opens the message's deeplink and stores it as clicked.
        launch().row().performClick()
        assertEquals("app://offers", shadowOf(application).nextStartedActivity.dataString)
        assertEquals("clicked", storedStatus("a1"))
    }
}
