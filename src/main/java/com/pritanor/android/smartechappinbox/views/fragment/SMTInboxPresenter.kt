/*
 * Keeps three pieces of state: the whole stored inbox in mAllMessages, the subset for the checked
 * categories in mFilteredMessages, and how many of those are shown in mShownCount. The view always
 * gets a fresh copy of the first mShownCount filtered items. fetchInboxData, pull-to-refresh and
 * updateCategoryFilterAndChips read the store again. showFirstPage filters again and goes back to
 * one page, while pagination grows the shown part by one page. The category popup edits the
 * objects in mCategoryList directly. Each of the four public methods catches any Throwable and
 * only logs it.
 */
package com.pritanor.android.smartechappinbox.views.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxLocalRequestType
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageType
import java.lang.ref.WeakReference

/**
 * Reads the inbox store for the inbox screen, and hands it the messages of the checked categories
 * a page at a time.
 */
internal class SMTInboxPresenter(
    private val view: SMTInboxContract.ViewSMTInbox,
    private val context: Context
) : SMTInboxContract.SMTInboxPresenter {

    /**
     * Length of the first page and of each pagination step.
     */
    private val PAGE_SIZE = 10
    private var mAllMessages = ArrayList<SMTInboxMessageData>()
    private var mFilteredMessages = ArrayList<SMTInboxMessageData>()
    private var mCategoryList = ArrayList<SMTInboxCategory>()
    /**
     * Length of the filtered prefix last handed to the view.
     */
    private var mShownCount = 0

    override fun fetchInboxData() {
        try {
            // showLoading(false) is in finally, so the loader goes away even when reading the
            // store throws.
            view.showLoading(true)
            loadInboxMessages()
            showFirstPage()
            view.initCategoryFilter(mCategoryList)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        } finally {
            view.showLoading(false)
        }
    }

    override fun handleInboxMessageRequest(requestType: SMTInboxLocalRequestType) {
        try {
            when (requestType) {
                SMTInboxLocalRequestType.PULLTOREFRESH -> {
                    loadInboxMessages()
                    showFirstPage()
                    view.showPullToRefreshLoader(false)
                }
                SMTInboxLocalRequestType.PAGINATION -> {
                    // Does nothing once every filtered message is shown. Example: with 12 filtered
                    // and 10 shown, the step gives minOf(20, 12) = 12; the next request finds 12 <
                    // 12 false and stops.
                    if (mShownCount < mFilteredMessages.size) {
                        // Both flags are set and cleared around a step that runs synchronously, so
                        // they change twice in the same pass.
                        view.setPaginationLoadingStatus(true)
                        view.showPaginationLoader(true)
                        mShownCount = minOf(mShownCount + PAGE_SIZE, mFilteredMessages.size)
                        // The view gets the whole shown prefix as a new list, not just the page
                        // that was added.
                        view.setNotificationRecycleViewAdapter(ArrayList(mFilteredMessages.take(mShownCount)))
                        view.setPaginationLoadingStatus(false)
                        view.showPaginationLoader(false)
                    }
                }
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    override fun showCategoryFilterView() {
        try {
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            for (category in mCategoryList) {
                val checkBox = CheckBox(context)
                checkBox.text = category.name
                checkBox.isChecked = category.isSelected
                // The listener changes the category object that mCategoryList holds, so the chips
                // built next see the new check; showFirstPage filters again and resets to one
                // page.
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    category.isSelected = isChecked
                    showFirstPage()
                    view.initCategoryFilter(mCategoryList)
                }
                layout.addView(checkBox)
            }
            // The last argument makes the popup focusable.
            val popupWindow = PopupWindow(
                layout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            )
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            view.displayCategoryFilterView(popupWindow)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    override fun updateCategoryFilterAndChips() {
        try {
            loadInboxMessages()
            // Filters again but keeps mShownCount and pushes no list to the view; only the chips
            // are rebuilt.
            applyCategoryFilter()
            view.initCategoryFilter(mCategoryList)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * Reads the store again; a category keeps its check while it still has messages.
     */
    private fun loadInboxMessages() {
        mAllMessages = SMTAppInboxDatabaseService.getInstance(WeakReference(context))
            .getAllInboxMessages(SMTInboxMessageType.INBOX_MESSAGE.value)
        // Names keep the order in which they first appear in the stored messages; blank names are
        // dropped and repeats merged.
        val names = mAllMessages.map { it.smtPayload.category }.filter { it.isNotEmpty() }.distinct()
        // Example: news checked and sale not; after a read that finds news, sale and promo, news
        // stays checked and the other two start unchecked. A category with no messages left is
        // gone, along with its check.
        mCategoryList = ArrayList(names.map { name ->
            SMTInboxCategory(name, mCategoryList.any { it.name == name && it.isSelected })
        })
    }

    private fun applyCategoryFilter() {
        val selected = mCategoryList.filter { it.isSelected }.map { it.name }
        // No checked category means no filter: mAllMessages itself is used, not a copy.
        mFilteredMessages = if (selected.isEmpty()) mAllMessages
        else ArrayList(mAllMessages.filter { it.smtPayload.category in selected })
    }

    private fun showFirstPage() {
        applyCategoryFilter()
        // Example: 3 filtered messages show 3; 25 show 10.
        mShownCount = minOf(PAGE_SIZE, mFilteredMessages.size)
        view.setNotificationRecycleViewAdapter(ArrayList(mFilteredMessages.take(mShownCount)))
    }
}
