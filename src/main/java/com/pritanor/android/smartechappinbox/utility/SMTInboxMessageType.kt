/*
 * Message type codes; each value is an Int, like the messageType the inbox store filters on.
 */
package com.pritanor.android.smartechappinbox.utility

enum class SMTInboxMessageType(val value: Int) {
    INBOX_MESSAGE(1)
}
