package com.pritanor.android.bridge

import android.app.Activity
import android.webkit.JavascriptInterface
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.optinhandler.OptInActionListener

/**
 * Added to the opt-in WebView as "SmartechSDK". The second, fourth and fifth slots are for uses
 * this project does not have.
 */
class JsBridge(
    private val activity: Activity,
    unusedSecond: Any?,
    private val optInListener: OptInActionListener?,
    unusedFourth: Any?,
    unusedFifth: Any?
) {

    /**
     * Page script calls this on a WebView thread, not the main thread, so the listener runs on the
     * UI thread.
     */
    @JavascriptInterface
    fun onOptInAction(action: Int) {
        try {
            activity.runOnUiThread { optInListener?.onOptInAction(action) }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }
}
