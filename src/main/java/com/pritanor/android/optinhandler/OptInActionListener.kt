/*
 * Receives the Int action code that the opt-in page reports.
 */
package com.pritanor.android.optinhandler

interface OptInActionListener {
    fun onOptInAction(action: Int)
}
