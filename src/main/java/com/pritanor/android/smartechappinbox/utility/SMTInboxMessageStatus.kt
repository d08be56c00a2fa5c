/*
 * Int codes for message status; SMTAppInboxEventRecorder acts only on VIEWED, CLICKED and DELETED.
 */
package com.pritanor.android.smartechappinbox.utility

enum class SMTInboxMessageStatus(val value: Int) {
    DELIVERED(1),
    VIEWED(2),
    CLICKED(3),
    DELETED(4)
}
