/*
 * Each rich message kind holds its lower-case text form in type, for comparison with type strings.
 */
package com.pritanor.android.smartechappinbox.utility

enum class SMTInboxNotificationType(val type: String) {
    AUDIO("audio"),
    GIF("gif"),
    CAROUSEL_PORTRAIT("carousel_portrait"),
    CAROUSEL_LANDSCAPE("carousel_landscape")
}
