/*
 * Shows the app inbox as a scrolling list and acts as the view side of SMTInboxContract. It
 * creates its presenter in onCreateView and passes user actions to it as request types: the filter
 * menu, pull to refresh, the Load More button and scrolling to the end. The presenter calls back
 * into the override methods to fill the list, toggle loaders and build category chips. Local
 * broadcasts for clicked or dismissed push notifications, and for inbox refresh, update the list
 * in place. Messages visible after the first layout or when scrolling stops are marked viewed, and
 * a right swipe deletes a message while recording a delete event.
 */
package com.pritanor.android.smartechappinbox.views.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.chip.ChipGroup
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.categorychips.CategoryChipController
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.helpers.SMTAppInboxEventRecorder
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.utility.SMTInboxLocalRequestType
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageType
import com.pritanor.android.smartechappinbox.utility.SMTInboxUtility
import com.pritanor.android.smartechappinbox.utility.SMTRecyclerSwipeController
import com.pritanor.android.smartechappinbox.utility.SMTSwipeControllerActions
import com.pritanor.android.smartechappinbox.utility.SMTVerticalSpaceItemDecoration
import com.pritanor.android.smartechappinbox.views.SMTViewUtils
import com.pritanor.android.smartechappinbox.views.adapter.PaginationListener
import com.pritanor.android.smartechappinbox.views.adapter.SMTInboxNotificationAdapter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.lang.ref.WeakReference

internal class SMTInboxFragment : Fragment(), SMTInboxContract.ViewSMTInbox {

    /**
     * Taken from the "disableBack" argument in onCreate; when true, toggleBackButton hides the
     * left toolbar area that finishes the activity.
     */
    private var isDisableBack = false
    private lateinit var mLayLoadMoreContainer: LinearLayout
    private lateinit var mLayInboxRecyclerViewContainer: LinearLayout
    private lateinit var mContext: Context
    private lateinit var chipGroup: ChipGroup
    private lateinit var mOptionMenu: AppCompatImageView
    /**
     * Progress dialog from showLoading; each new dialog replaces the reference to the previous
     * one.
     */
    private var mAlertDialog: AlertDialog? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var mMessageRecyclerView: RecyclerView
    internal lateinit var btnLoadMore: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var txtDataNotAvailableView: TextView
    private lateinit var mView: View

    /**
     * Null until onCreateView assigns it, which is why every call goes through a safe call.
     */
    override var presenter: SMTInboxContract.SMTInboxPresenter? = null

    /**
     * Set by the presenter through setPaginationLoadingStatus and read by the PaginationListener,
     * so no new page is requested while one is loading.
     */
    internal var isLoading = false
    /**
     * Set to true while the user drags the list and back to false when scrolling goes idle.
     */
    internal var isUpdateViewStatus = false
    /**
     * Read by the PaginationListener through its isLastPage override.
     */
    internal var isLastPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        // The containsKey check keeps the default of false when the argument is not supplied.
        if (bundle != null && bundle.containsKey("disableBack")) {
            isDisableBack = bundle.getBoolean("disableBack")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // All lateinit view fields are bound in this block, so any method that touches them must
        // run after onCreateView.
        mView = inflater.inflate(R.layout.smt_inbox_fragment_layout, null)
        mView.apply {
            txtDataNotAvailableView = findViewById(R.id.txtDataNotAvailableView)
            swipeRefreshLayout = findViewById(R.id.swiperefreshLayout)
            mMessageRecyclerView = findViewById(R.id.notifications_list)
            mLayInboxRecyclerViewContainer = findViewById(R.id.layInboxRecyclerViewContainer)
            mLayLoadMoreContainer = findViewById(R.id.container_button)
            mOptionMenu = findViewById(R.id.toolbar_option_menu)
            progressBar = findViewById(R.id.progressBarFragment)
            btnLoadMore = findViewById(R.id.btnLoadMore)
            chipGroup = findViewById(R.id.chipGroup)
        }

        //setting up recyclerview adapter and decorations
        setRecyclerviewProperties()

        //Initiating presenter and Inbox data
        presenter = SMTInboxPresenter(this, mContext)
        // Data is requested only after the adapter is attached, so the presenter's callbacks find
        // an adapter to fill.
        presenter?.fetchInboxData()

        //handle Category filter dropdown option
        mOptionMenu.setOnClickListener { presenter?.showCategoryFilterView() }

        // Pull to refresh maps to PULLTOREFRESH; the presenter stops the spinner through
        // showPullToRefreshLoader.
        swipeRefreshLayout?.setOnRefreshListener { presenter?.handleInboxMessageRequest(SMTInboxLocalRequestType.PULLTOREFRESH) }

        //Registering for local broadcast receiver
        registerLocalBroadcast()

        //Load more handler
        btnLoadMore.setOnClickListener { presenter?.handleInboxMessageRequest(SMTInboxLocalRequestType.PAGINATION) }

        // Needs mView, so it runs after inflation; the left toolbar area closes the host activity.
        toggleBackButton()
        mView.findViewById<RelativeLayout>(R.id.toolbar_layout_left).setOnClickListener { activity?.finish() }

        return mView
    }

    /**
     * onAttach runs before onCreate and onCreateView, so mContext is set before the presenter and
     * adapter use it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     *setting recycler view properties like adapter, state and decoration
     */
    private fun setRecyclerviewProperties() {

        //setting Recyclerview adapter
        mMessageRecyclerView.setLayoutManager(LinearLayoutManager(mContext))
        // Adds a vertical gap of 20 between items, in whatever unit SMTVerticalSpaceItemDecoration
        // uses.
        mMessageRecyclerView.addItemDecoration(SMTVerticalSpaceItemDecoration(20))
        mMessageRecyclerView.setAdapter(SMTInboxNotificationAdapter(mContext))

        //handling Recyclerview scroll state
        mMessageRecyclerView.addOnScrollListener(object : PaginationListener(mMessageRecyclerView.layoutManager as LinearLayoutManager) {
            // A list that fits on screen can never scroll to its end, so loadMoreItems would never
            // fire; the Load More button is shown instead and hidden again once the list can
            // scroll.
            override fun isRecyclerViewScrollable(scrollable: Boolean) {
                if (!scrollable) {
                    activity?.runOnUiThread {
                        btnLoadMore.visibility = View.VISIBLE
                    }
                } else {
                    btnLoadMore.visibility = View.GONE
                }
            }

            // When a scroll settles (IDLE), every item now visible is marked viewed; DRAGGING only
            // sets the flag.
            override fun onScrollStateChangedRecyclerView(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        isUpdateViewStatus = false
                        updateMessageViewStatus()
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> isUpdateViewStatus = true
                }
            }

            override fun isLastPage(): Boolean {
                return this@SMTInboxFragment.isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            // Reaching the end of the list asks for the same PAGINATION request as the Load More
            // button.
            override fun loadMoreItems() {
                presenter?.handleInboxMessageRequest(SMTInboxLocalRequestType.PAGINATION)
            }
        })

        // A one-time listener: it marks the items visible on the first layout as viewed, then
        // removes itself so it does not run on every later layout pass.
        mMessageRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                updateMessageViewStatus()
                mMessageRecyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        val deleteIcon = ContextCompat.getDrawable(mContext, android.R.drawable.ic_menu_delete)
        val swipeController = SMTRecyclerSwipeController(object : SMTSwipeControllerActions() {

            // A right swipe removes the item and records a delete event; the presenter then
            // refreshes the category filter and chips, because the set of messages has changed.
            override fun onRightSwiped(position: Int) {
                handleInboxDismissEvent(position, true)
                presenter?.updateCategoryFilterAndChips()
            }

        }, deleteIcon!!)

        val itemTouchHelper = ItemTouchHelper(swipeController)
        itemTouchHelper.attachToRecyclerView(mMessageRecyclerView)

        mMessageRecyclerView.setHasFixedSize(true)
        // Keeps up to 25 off-screen item views cached so they are not rebound while scrolling back
        // and forth.
        mMessageRecyclerView.setItemViewCacheSize(25)

    }

    /**
     * Status strings are turned into numbers; any status ranked above DELIVERED returns at once.
     * For a "delivered" message, the adapter row and the model are both set to "viewed" and a
     * VIEWED event is recorded with tridOriginal and identity. Any exception is logged and not
     * rethrown.
     */
    private fun updateInboxMessageStatusToViewed(smtInboxDataModel: SMTInboxMessageData, position: Int) {
        try {
            if (SMTInboxUtility.getIntInboxStatusFromString(smtInboxDataModel.smtPayload.status) > SMTInboxMessageStatus.DELIVERED.value) {
                return
            }
            val smtInboxNotificationAdapter = mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter
            smtInboxNotificationAdapter?.updateItemStatus(position, "viewed")
            smtInboxDataModel.smtPayload.status = "viewed"
            // Skipped when the fragment is detached and has no context, in which case no event is
            // recorded.
            context?.run {
                SMTAppInboxEventRecorder.getInstance(this)
                        .recordInboxEvent(smtInboxDataModel.smtPayload.tridOriginal, null, SMTInboxMessageStatus.VIEWED.value, smtInboxDataModel.identity)
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * One receiver handles all three actions; onDestroy unregisters it.
     */
    private fun registerLocalBroadcast() {
        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.smartech.EVENT_PN_CLICKED")
            intentFilter.addAction("com.smartech.EVENT_PN_DISMISSED")
            intentFilter.addAction("com.smartech.EVENT_INBOX_REFRESH")
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, intentFilter)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            SMTLogger.d("receiver", "Got message and action is " + intent.action + ": ")
            updateInboxMessage(context, intent)
        }
    }

    /**
     * Method to update the inbox messages from Local Broadcast
     * @param context
     * @param intentReceived is from PN clicked, PN dismissed & Inbox refresh broadcasts
     */
    private fun updateInboxMessage(context: Context, intentReceived: Intent) {
        try {
            intentReceived.apply {
                val intentAction = intentReceived.action
                when (intentAction) {
                    "com.smartech.EVENT_INBOX_REFRESH" -> {
                        // A refresh reloads every INBOX_MESSAGE row from the database; a null or
                        // empty result leaves the displayed list as it is.
                        val notificationList = SMTAppInboxDatabaseService.getInstance(WeakReference(context))
                                .getAllInboxMessages(SMTInboxMessageType.INBOX_MESSAGE.value)
                        if (notificationList != null && notificationList.size > 0) {
                            setRecyclerViewAdapter(notificationList)
                        }
                    }
                    else -> {
                        val extras = intentReceived.extras
                        // Push click and dismiss broadcasts identify the message by the
                        // "notification_trid" extra, which is matched against payload trid values.
                        val trid = extras?.getString("notification_trid")
                        val notificationCurrentPosition = getInboxItemPosition(trid)
                        // A click only changes the row status to "clicked" in the adapter, and no
                        // event is recorded here. A dismissal removes the row without a delete
                        // event, because isUpdateEvent is false.
                        when (intentAction) {
                            "com.smartech.EVENT_PN_CLICKED" -> {
                                (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.updateItemStatus(notificationCurrentPosition, "clicked")
                            }
                            "com.smartech.EVENT_PN_DISMISSED" -> {
                                if (notificationCurrentPosition > -1) {
                                    handleInboxDismissEvent(notificationCurrentPosition, false)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    private fun getInboxItemPosition(trid: String?): Int {

        // Returns -1 for a null or empty trid, a missing adapter, or no match; otherwise it
        // returns the index of the first item whose payload trid equals the trid, found by a
        // linear scan.
        if (trid.isNullOrEmpty())
            return -1
        val smtInboxNotificationAdapter = mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter
        val itemList = smtInboxNotificationAdapter?.notificationList
        itemList?.run {
            val length = this.size
            for (i in 0 until length) {
                if (trid == this[i].smtPayload.trid) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * update the status of message when scrolled
     */
    internal fun updateMessageViewStatus() {

        val linearLayoutManager = mMessageRecyclerView.layoutManager as? LinearLayoutManager
        // With no LinearLayoutManager both ends default to 0, so only position 0 is checked.
        val first = linearLayoutManager?.findFirstVisibleItemPosition() ?: 0
        val last = linearLayoutManager?.findLastVisibleItemPosition() ?: 0
        for (i in first..last) {
            val smtInboxNotificationAdapter = mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter
            // Positions with no item in the adapter give null and are skipped.
            smtInboxNotificationAdapter?.getItemFromPosition(i)?.apply { updateInboxMessageStatusToViewed(this, i) }
        }
    }

    /**
     * handling Inbox Message dismiss and removing it from the list
     * @param isUpdateEvent whether to record the delete event
     */
    private fun handleInboxDismissEvent(position: Int, isUpdateEvent: Boolean) {
        try {
            // The delete event is recorded before the removal, because the item at this position
            // is gone once it has been removed.
            if (isUpdateEvent) {
                //Record the delete event for the dismissed message
                (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.apply {
                    val smtInboxNotificationModel = getItemFromPosition(position)
                    smtInboxNotificationModel?.apply {
                        this@SMTInboxFragment.context?.run {
                            SMTAppInboxEventRecorder.getInstance(this)
                                    .recordInboxEvent(smtPayload.tridOriginal, null, SMTInboxMessageStatus.DELETED.value, identity)
                        }
                    }
                }
            }
            //remove the data from adapter using position
            (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.removeItemAtPosition(position)

            (mMessageRecyclerView.adapter as? SMTInboxNotificationAdapter)?.apply {
                setMessagesCounts(itemCount)

                // When the last message is removed, the empty text is shown and the list container
                // is hidden.
                if (listSize < 1) {
                    handleEmptyContainerVisibility(true)
                    handleInboxRecyclerContainerVisibility(false)
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    private fun setMessagesCounts(pos: Int) {
    }

    /**
     * set recycler view adapter messages list
     */
    private fun setRecyclerViewAdapter(messageDataModels: ArrayList<SMTInboxMessageData>) {
        // Posted to the UI thread because this is reached from broadcast and presenter callbacks.
        // With 1 or 2 messages Load More is forced visible; with 0 it is hidden; with 3 or more
        // its visibility is left to the scroll listener.
        try {
            activity?.runOnUiThread {
                if (messageDataModels.isEmpty()) {
                    handleEmptyContainerVisibility(true)
                    handleInboxRecyclerContainerVisibility(false)
                } else {
                    handleEmptyContainerVisibility(false)
                    handleInboxRecyclerContainerVisibility(true)
                }
                if (messageDataModels.size in 1..2) {
                    btnLoadMore.visibility = View.VISIBLE
                    mLayLoadMoreContainer.visibility = View.VISIBLE
                }
                if (messageDataModels.size < 1) {
                    btnLoadMore.visibility = View.GONE
                    mLayLoadMoreContainer.visibility = View.GONE
                }
                (mMessageRecyclerView.adapter as SMTInboxNotificationAdapter).setMessages(messageDataModels)
                (mMessageRecyclerView.adapter as SMTInboxNotificationAdapter).notifyDataSetChanged()
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    override fun onDestroy() {
        // Undoes the broadcast registration from onCreateView and removes the PaginationListener
        // before the fragment is destroyed.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver)
        mMessageRecyclerView.clearOnScrollListeners()
        super.onDestroy()
    }

    override fun setNotificationRecycleViewAdapter(notificationList: ArrayList<SMTInboxMessageData>) {

        setRecyclerViewAdapter(notificationList)
    }

    override fun handleEmptyContainerVisibility(isVisible: Boolean) {
        txtDataNotAvailableView.visibility = when (isVisible) {
            true -> View.VISIBLE
            false -> View.GONE
        }
    }

    override fun handleInboxRecyclerContainerVisibility(isVisible: Boolean) {
        mLayInboxRecyclerViewContainer.visibility = when (isVisible) {
            true -> View.VISIBLE
            false -> View.GONE
        }
    }

    /**
     * Any existing dialog is dismissed before a new one is shown, so only one loading dialog is
     * tracked; hiding dismisses the tracked dialog but keeps the reference.
     */
    override fun showLoading(isShowing: Boolean) {

        if (isShowing) {
            SMTViewUtils.dismissProgress(mAlertDialog)
            mAlertDialog = SMTViewUtils.showProgress(mContext, getString(R.string.inbox_loading))
        } else {
            mAlertDialog?.run {
                SMTViewUtils.dismissProgress(mAlertDialog)
            }
        }
    }

    override fun showError(errorMessage: String) {

    }

    override fun initCategoryFilter(categoryList: ArrayList<SMTInboxCategory>) {

        try {
            activity?.let { fragmentActivity ->
                fragmentActivity.runOnUiThread {
                    // Old chips are cleared first so repeated calls from the presenter do not
                    // stack duplicate chips.
                    chipGroup.removeAllViews()
                    CategoryChipController.initCategory(fragmentActivity, mView, categoryList)
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }

    }

    override fun displayCategoryFilterView(popUpWindow: PopupWindow) {
        // The presenter builds the popup; the fragment only anchors it below the option menu icon.
        popUpWindow.showAsDropDown(mOptionMenu)
    }

    override fun showPaginationLoader(isShowing: Boolean) {
        // Posted to the UI thread because pagination results may arrive on another thread.
        activity?.runOnUiThread {
            progressBar.visibility = when (isShowing) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
    }

    private fun toggleBackButton() {
        when (isDisableBack) {
            true -> mView.findViewById<RelativeLayout>(R.id.toolbar_layout_left).visibility = View.GONE
            else -> mView.findViewById<RelativeLayout>(R.id.toolbar_layout_left).visibility = View.VISIBLE
        }
    }

    override fun showPullToRefreshLoader(isShowing: Boolean) {
        // Drives the SwipeRefreshLayout spinner directly; the presenter turns it off once a
        // refresh finishes.
        swipeRefreshLayout?.isRefreshing = isShowing
    }

    override fun setPaginationLoadingStatus(isLoading: Boolean) {
        // Called by the presenter around each page request; the PaginationListener reads the flag
        // through isLoading().
        this.isLoading = isLoading
    }

    private fun hideView(v: View) {
        v.visibility = View.GONE
    }

    private fun showView(v: View) {
        v.visibility = View.VISIBLE
    }
}
