/*
 * Mutable holder for the opt-in settings. OptInManager gets one from SMTOptInUtility.getOptInData,
 * then sets optIn1 itself from preferences before it picks which URL and interval to use.
 */
package com.pritanor.android.optinhandler

/**
 * The opt-in settings read from the preferences, and which of the two prompts is due.
 */
class OptInData {
    private var enabled = false
    private var optIn1Url = ""
    private var optIn2Url = ""
    private var optIn1Interval = 0
    private var optIn2Interval = 0
    /**
     * True selects prompt 1's URL and interval. It starts true, so prompt 1 is chosen until
     * something sets it false.
     */
    private var optIn1 = true

    fun getEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun getOptIn1Url(): String = optIn1Url

    fun setOptIn1Url(optIn1Url: String) {
        this.optIn1Url = optIn1Url
    }

    fun getOptIn2Url(): String = optIn2Url

    fun setOptIn2Url(optIn2Url: String) {
        this.optIn2Url = optIn2Url
    }

    fun getOptIn1Interval(): Int = optIn1Interval

    fun setOptIn1Interval(optIn1Interval: Int) {
        this.optIn1Interval = optIn1Interval
    }

    fun getOptIn2Interval(): Int = optIn2Interval

    fun setOptIn2Interval(optIn2Interval: Int) {
        this.optIn2Interval = optIn2Interval
    }

    fun isOptIn1(): Boolean = optIn1

    fun setOptIn1(optIn1: Boolean) {
        this.optIn1 = optIn1
    }
}
