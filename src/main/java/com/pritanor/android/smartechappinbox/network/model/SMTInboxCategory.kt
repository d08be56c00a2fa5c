/*
 * A category name and whether the user has it selected for the chip row.
 */
package com.pritanor.android.smartechappinbox.network.model

class SMTInboxCategory(val name: String, var isSelected: Boolean)
