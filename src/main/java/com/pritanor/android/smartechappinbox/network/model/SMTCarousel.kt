/*
 * One carousel item read from JSON; optString never gives null, so a missing key yields an empty
 * value. SMTMediaDownloadManager fills mMediaLocalPath.
 */
package com.pritanor.android.smartechappinbox.network.model

import org.json.JSONObject
import java.io.Serializable

class SMTCarousel(json: JSONObject) : Serializable {
    val imgUrl: String? = json.optString("imgUrl")
    val imgTitle: String? = json.optString("imgTitle")
    val imgMsg: String? = json.optString("imgMsg")
    val imgDeeplink: String? = json.optString("imgDeeplink")
    var mMediaLocalPath: String = ""
}
