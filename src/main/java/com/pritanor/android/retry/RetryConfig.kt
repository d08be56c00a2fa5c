package com.pritanor.android.retry

internal class RetryConfig {
    /**
     * Indicates attempt count limit for retrying api.
     **/
    var attemptLimit = 7

    /**
     * Indicates how many times resending Api as retry.
     **/
    var retryLimit = 4
}
