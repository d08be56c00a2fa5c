/*
 * Fills the chip group inside a given view with one plain Chip per category whose isSelected is
 * true, in list order.
 */
package com.pritanor.android.smartechappinbox.categorychips

import android.app.Activity
import android.view.View
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory

internal object CategoryChipController {

    /**
     * Adds a chip for each selected category to the view's chip group.
     */
    fun initCategory(activity: Activity, view: View, categoryList: ArrayList<SMTInboxCategory>) {
        try {
            val chipGroup = view.findViewById<ChipGroup>(R.id.chipGroup)
            // Chips are added after any the group already holds. If the view has no chipGroup, the
            // first addView throws, and the catch logs it and drops the rest.
            categoryList.filter { it.isSelected }.forEach { category ->
                val chip = Chip(activity)
                chip.text = category.name
                chipGroup.addView(chip)
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }
}
