/*
 * Pairs the inbox screen with its presenter. The view side lists what the presenter may change on
 * screen: list contents, the empty and list containers, the three loaders, error text, category
 * chips and the filter popup. The presenter side lists the requests the screen sends.
 */
package com.pritanor.android.smartechappinbox.views.fragment

import android.widget.PopupWindow
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxLocalRequestType

internal interface SMTInboxContract {

    interface ViewSMTInbox {
        /**
         * The view owns its presenter reference; it is nullable, so a call has to allow for none
         * being set.
         */
        var presenter: SMTInboxPresenter?

        fun setNotificationRecycleViewAdapter(notificationList: ArrayList<SMTInboxMessageData>)

        fun handleEmptyContainerVisibility(isVisible: Boolean)

        fun handleInboxRecyclerContainerVisibility(isVisible: Boolean)

        fun showLoading(isShowing: Boolean)

        fun showError(errorMessage: String)

        fun initCategoryFilter(categoryList: ArrayList<SMTInboxCategory>)

        fun displayCategoryFilterView(popUpWindow: PopupWindow)

        fun showPaginationLoader(isShowing: Boolean)

        fun showPullToRefreshLoader(isShowing: Boolean)

        fun setPaginationLoadingStatus(isLoading: Boolean)
    }

    interface SMTInboxPresenter {
        fun fetchInboxData()

        fun showCategoryFilterView()

        /**
         * The presenter handles both PULLTOREFRESH and PAGINATION here.
         */
        fun handleInboxMessageRequest(requestType: SMTInboxLocalRequestType)

        fun updateCategoryFilterAndChips()
    }
}
