/*
 * Wraps a StandardGifDecoder. Setting bytes parses a GIF. startAnimation starts a worker thread
 * that advances the decoder, hands each frame to the listener from setOnFrameAvailable and sleeps
 * that frame's delay. It loops until stopAnimation clears isAnimating. The listener runs on that
 * worker thread, so it has to post any UI work to the main thread itself.
 */
package com.pritanor.android.smartechappinbox.views.gif

import android.graphics.Bitmap
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.pritanor.android.logger.SMTLogger

/**
 * Decodes a GIF and hands its frames, one after another, to a listener on a thread of its own,
 * waiting each frame's delay.
 */
class GifRetriever {

    /**
     * Each request gets a newly allocated bitmap or array, and the release methods do nothing, so
     * buffers are simply left to the garbage collector.
     */
    private val gifDecoder = StandardGifDecoder(object : GifDecoder.BitmapProvider {
        override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap =
            Bitmap.createBitmap(width, height, config)

        override fun release(bitmap: Bitmap) {}

        override fun obtainByteArray(size: Int): ByteArray = ByteArray(size)

        override fun release(bytes: ByteArray) {}

        override fun obtainIntArray(size: Int): IntArray = IntArray(size)

        override fun release(array: IntArray) {}
    })
    private var onFrameAvailable: ((Bitmap?) -> Unit)? = null
    private var animationThread: Thread? = null

    /**
     * Volatile because the worker thread reads it while stopAnimation or startAnimation write it
     * from other threads.
     */
    @Volatile
    var isAnimating = false
        private set

    var bytes: ByteArray? = null
        set(value) {
            field = value
            // Setting null keeps the GIF that was decoded before.
            if (value != null) {
                gifDecoder.read(value)
            }
        }

    val currentFrameIndex: Int
        get() = gifDecoder.currentFrameIndex

    val frameCount: Int
        get() = gifDecoder.frameCount

    fun setOnFrameAvailable(listener: (Bitmap?) -> Unit) {
        onFrameAvailable = listener
    }

    fun startAnimation() {
        // Does nothing while an animation runs or when no frames have been read.
        if (isAnimating || frameCount == 0) {
            return
        }
        isAnimating = true
        animationThread = Thread {
            try {
                while (isAnimating) {
                    gifDecoder.advance()
                    val frame = gifDecoder.nextFrame
                    // Checked again after decoding, so a frame decoded after stopAnimation is not
                    // delivered.
                    if (!isAnimating) {
                        break
                    }
                    // Runs on the animation thread, not the main thread.
                    onFrameAvailable?.invoke(frame)
                    if (isAnimating) {
                        // nextDelay is in milliseconds, the unit Thread.sleep takes; stopping
                        // between frames interrupts this sleep.
                        Thread.sleep(gifDecoder.nextDelay.toLong())
                    }
                }
            } catch (e: InterruptedException) {
                SMTLogger.i("GifRetriever", "Animation interrupted")
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
            // Also reached after an interrupt or an error, so startAnimation can run again
            // afterwards.
            isAnimating = false
        }
        animationThread?.start()
    }

    fun stopAnimation() {
        isAnimating = false
        // A listener that calls stopAnimation is running on the animation thread; that thread is
        // not interrupted, and the loop ends through the flag instead.
        if (animationThread != Thread.currentThread()) {
            animationThread?.interrupt()
        }
        animationThread = null
    }
}
