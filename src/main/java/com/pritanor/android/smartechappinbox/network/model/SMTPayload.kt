/*
 * Reads every field from the JSON once; a missing key gives an empty value, never null. Only
 * status can change, so the store and the views can replace it.
 */
package com.pritanor.android.smartechappinbox.network.model

import org.json.JSONObject
import java.io.Serializable

/**
 * A message's content, read from its JSON; publishedDate is "yyyy-MM-dd HH:mm:ss" in UTC.
 */
class SMTPayload(json: JSONObject) : Serializable {
    val trid: String = json.optString("trid")
    val tridOriginal: String = json.optString("tridOriginal")
    val type: String = json.optString("type")
    val title: String = json.optString("title")
    val subTitle: String = json.optString("subTitle")
    val body: String = json.optString("body")
    val mediaUrl: String? = json.optString("mediaUrl")
    val deeplink: String? = json.optString("deeplink")
    val publishedDate: String = json.optString("publishedDate")
    val category: String = json.optString("category")
    var status: String = json.optString("status")
    val carousel: ArrayList<SMTCarousel> = ArrayList()

    init {
        // A missing carousel array leaves the list empty, which SMTMediaDownloadManager treats as
        // a single-media message; an entry that is not an object throws out of the constructor.
        val items = json.optJSONArray("carousel")
        if (items != null) {
            for (i in 0 until items.length()) {
                carousel.add(SMTCarousel(items.getJSONObject(i)))
            }
        }
    }
}
