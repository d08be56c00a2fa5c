/*
 * Lets Robolectric tests set SDK state from the outside. resetSingletons clears cached instances
 * by reflection. insertMessage and storedStatus write and read the smt_inbox table through the
 * store's SQLite handles. waitFor drains the main looper while background work finishes.
 * MediaServer serves fixed byte arrays over the JDK HTTP server and counts requests, and image
 * builds tiny PNG or animated GIF bytes for it to serve.
 */
package com.pritanor.android

import android.content.ContentValues
import android.content.Context
import android.os.Looper
import com.pritanor.android.optinhandler.OptInManager
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.helpers.SMTAppInboxEventRecorder
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode

/** Helpers shared by the tests: the inbox store as the push side writes it, media served on 127.0.0.1. */
object TestSupport {

    /**
     * Read again on each access, so it follows the application of the test that is running.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** The SDK's singletons outlive a Robolectric test's application; each test starts without them. */
    fun resetSingletons() {
        // Each class listed needs a static field named instance; getDeclaredField throws for one
        // without it, which fails the setup.
        listOf(
            SMTAppInboxDatabaseService::class.java, SMTAppInboxEventRecorder::class.java,
            SmartechInternal::class.java, SMTActivityLifecycleCallback::class.java, OptInManager::class.java
        ).forEach { type ->
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Wraps the context in a new WeakReference on each call and gets the service's shared
     * instance.
     */
    fun store() = SMTAppInboxDatabaseService.getInstance(WeakReference(context))

    /** Writes a row the way the push side does: "delivered", with the message JSON as payload. */
    fun insertMessage(
        trid: String, type: String = "audio", publishedDate: String = "2026-12-01 10:00:00",
        category: String = "", mediaUrl: String = "", deeplink: String = "", carousel: List<Pair<String, String>> = emptyList()
    ) {
        val items = JSONArray()
        // Each pair becomes an item whose title and message carry its index, such as item0 and
        // msg0, which the tests check.
        carousel.forEachIndexed { i, (url, link) ->
            items.put(JSONObject().put("imgUrl", url).put("imgTitle", "item$i").put("imgMsg", "msg$i").put("imgDeeplink", link))
        }
        // tridOriginal is trid followed by -original; the subtitle is empty and the body holds
        // markup.
        val payload = JSONObject().put("trid", trid).put("tridOriginal", "$trid-original").put("type", type)
            .put("title", "title $trid").put("subTitle", "").put("body", "<b>body</b> $trid").put("mediaUrl", mediaUrl)
            .put("deeplink", deeplink).put("publishedDate", publishedDate).put("category", category).put("carousel", items)
        val values = ContentValues()
        values.put("trid", trid)
        values.put("tridOriginal", "$trid-original")
        values.put("messageType", 1)
        values.put("status", "delivered")
        values.put("publishedDate", publishedDate)
        values.put("payload", payload.toString())
        // insert reports a failure by returning -1 rather than throwing, and the result is not
        // checked here.
        store().writableDatabase.insert("smt_inbox", null, values)
    }

    /** The stored status of a message, null once its row is gone. */
    fun storedStatus(trid: String): String? {
        // use closes the cursor even when the return leaves early.
        store().readableDatabase.rawQuery("SELECT status FROM smt_inbox WHERE trid = ?", arrayOf(trid)).use {
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    fun waitFor(condition: () -> Boolean) {
        // The ten-second deadline counts from the first call.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idles first, so work already posted runs before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Fails the test with "timed out" once the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end)
            // A short sleep leaves time for background threads before the next pass.
            Thread.sleep(10)
        }
    }

    class MediaServer(files: Map<String, ByteArray>) : AutoCloseable {
        /**
         * Port 0 lets the system pick a free port; url reads the chosen one back.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val requests = AtomicInteger()

        init {
            files.forEach { (name, bytes) ->
                server.createContext("/$name") { exchange ->
                    requests.incrementAndGet()
                    // The body length is given up front, so the body is sent with that fixed
                    // length.
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
            }
            server.start()
        }

        fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

        /**
         * stop(0) shuts the server without waiting for open exchanges.
         */
        override fun close() = server.stop(0)
    }

    /** Solid 4x4 images, one colour each: an animated GIF with a frame per colour, or a PNG. */
    fun image(format: String, vararg colors: Int): ByteArray {
        // Each colour gives a 4x4 RGB frame with no alpha.
        val frames = colors.map { color ->
            BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).apply {
                for (x in 0 until 4) for (y in 0 until 4) setRGB(x, y, color)
            }
        }
        val out = ByteArrayOutputStream()
        if (format == "png") {
            // A PNG uses only the first colour.
            ImageIO.write(frames[0], "png", out)
            return out.toByteArray()
        }
        // next() throws when no writer exists for the format.
        val writer = ImageIO.getImageWritersByFormatName(format).next()
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            // null means no stream metadata is written.
            writer.prepareWriteSequence(null)
            frames.forEach { frame ->
                // Each frame gets its control block, with a 20 ms delay, as animated GIFs have.
                val metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null)
                val tree = metadata.getAsTree(metadata.nativeMetadataFormatName) as IIOMetadataNode
                tree.appendChild(IIOMetadataNode("GraphicControlExtension").apply {
                    // GIF delay is counted in hundredths of a second, and each frame is drawn with
                    // no transparency.
                    mapOf("disposalMethod" to "none", "userInputFlag" to "FALSE", "transparentColorFlag" to "FALSE",
                        "delayTime" to "2", "transparentColorIndex" to "0").forEach { (key, value) -> setAttribute(key, value) }
                })
                metadata.setFromTree(metadata.nativeMetadataFormatName, tree)
                writer.writeToSequence(IIOImage(frame, null, metadata), null)
            }
            // Ends the sequence while the stream is still open; use closes it afterwards.
            writer.endWriteSequence()
        }
        return out.toByteArray()
    }
}
