/*
 * Two kinds of local inbox request, pull to refresh and pagination, with no data attached.
 */
package com.pritanor.android.smartechappinbox.utility

enum class SMTInboxLocalRequestType {
    PULLTOREFRESH,
    PAGINATION
}
