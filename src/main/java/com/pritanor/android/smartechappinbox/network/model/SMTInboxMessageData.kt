package com.pritanor.android.smartechappinbox.network.model

import java.io.Serializable

/**
 * One inbox message as the views show it, with the local state of its media.
 */
class SMTInboxMessageData(val smtPayload: SMTPayload, val identity: String?) : Serializable {
    /**
     * Empty until a download sets it. Carousel items keep their own paths.
     */
    var mMediaLocalPath: String = ""
    var mIsForInbox: Boolean = false
    var mIsDownloadInProgress: Boolean = false
}
