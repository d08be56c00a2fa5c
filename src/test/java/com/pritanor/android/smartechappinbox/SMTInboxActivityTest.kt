/*
 * Launches SMTInboxActivity under Robolectric over rows written with TestSupport.insertMessage,
 * then checks the screen through its views and its adapter's list. The tests cover order and the
 * empty state, Load More and pull-to-refresh, category filtering with chips, swipe deletion, local
 * broadcasts for refresh, click and dismiss, and the back control. The SwipeRefreshLayout listener
 * and the ItemTouchHelper callback are reached through their private fields by reflection, so
 * these tests depend on those field names.
 */
package com.pritanor.android.smartechappinbox

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.insertMessage
import com.pritanor.android.TestSupport.storedStatus
import com.pritanor.android.smartechappinbox.views.activity.SMTInboxActivity
import com.pritanor.android.smartechappinbox.views.adapter.SMTInboxNotificationAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SMTInboxActivityTest {

    /**
     * Drops singletons kept from an earlier test's application.
     */
    @Before
    fun setUp() = TestSupport.resetSingletons()

    /**
     * disableBack is put into the intent only when given; the activity hands the extras on to the
     * inbox fragment.
     */
    private fun launch(disableBack: Boolean? = null): SMTInboxActivity {
        val intent = Intent(TestSupport.context, SMTInboxActivity::class.java)
        disableBack?.let { intent.putExtra("disableBack", it) }
        val activity = Robolectric.buildActivity(SMTInboxActivity::class.java, intent).setup().get()
        // Runs what setup posted to the main looper before the test reads any view.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun SMTInboxActivity.list() = findViewById<RecyclerView>(R.id.notifications_list)

    /**
     * Reads the adapter's list rather than the laid-out rows, so rows not on screen count as well.
     */
    private fun SMTInboxActivity.trids() =
        (list().adapter as SMTInboxNotificationAdapter).notificationList.map { it.smtPayload.trid }

    private fun SMTInboxActivity.chips() =
        findViewById<ChipGroup>(R.id.chipGroup).let { group -> (0 until group.childCount).map { (group.getChildAt(it) as Chip).text.toString() } }

    private fun broadcast(action: String, trid: String? = null) {
        // LocalBroadcastManager delivers through the main looper, hence the idle afterwards.
        LocalBroadcastManager.getInstance(TestSupport.context).sendBroadcast(Intent(action).putExtra("notification_trid", trid))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsStoredMessagesNewestFirstAndMarksShownOnesViewed() {
        // With no rows, the empty text shows and the list container is hidden.
        val empty = launch()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.txtDataNotAvailableView).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.layInboxRecyclerViewContainer).visibility)

        insertMessage("old", publishedDate = "2026-11-01 10:00:00")
        insertMessage("new", publishedDate = "2026-12-01 10:00:00")
        val activity = launch()
        // The later published date comes first, whatever the insert order.
        assertEquals(listOf("new", "old"), activity.trids())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txtDataNotAvailableView).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layInboxRecyclerViewContainer).visibility)
        // Showing the list turns both stored rows from delivered into viewed.
        assertEquals("viewed", storedStatus("new"))
        assertEquals("viewed", storedStatus("old"))
    }

    @Test
    fun pullToRefreshAndLoadMore() {
        (1..12).forEach { insertMessage("m$it", publishedDate = "2026-12-%02d 10:00:00".format(it)) }
        val activity = launch()
        // The first page is 10; one Load More click shows the last 2; a second click changes
        // nothing.
        assertEquals(10, activity.trids().size)
        activity.findViewById<View>(R.id.btnLoadMore).performClick()
        assertEquals(12, activity.trids().size)
        activity.findViewById<View>(R.id.btnLoadMore).performClick()
        assertEquals(12, activity.trids().size)

        insertMessage("m13", publishedDate = "2026-12-13 10:00:00")
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefreshLayout)
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called the way a swipe would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refresh reads the store again and goes back to one page: m13 is first and the count
        // drops to 10.
        assertEquals("m13", activity.trids().first())
        assertEquals(10, activity.trids().size)
    }

    @Test
    fun categoryFilterNarrowsTheListAndSwipeDeletes() {
        insertMessage("a", category = "news", publishedDate = "2026-12-03 10:00:00")
        insertMessage("b", category = "sale", publishedDate = "2026-12-02 10:00:00")
        insertMessage("c", category = "news", publishedDate = "2026-12-01 10:00:00")
        val activity = launch()
        // The menu control opens the popup; its content is the LinearLayout of checkboxes that the
        // presenter builds.
        activity.findViewById<View>(R.id.toolbar_option_menu).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val boxes = popup.contentView as LinearLayout
        // Two boxes, since both news rows merge into one category.
        assertEquals(2, boxes.childCount)
        (0 until boxes.childCount).map { boxes.getChildAt(it) as CheckBox }.first { it.text == "sale" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Checking sale leaves only b and a single chip.
        assertEquals(listOf("b"), activity.trids())
        assertEquals(listOf("sale"), activity.chips())

        val list = activity.list()
        // Measured and laid out by hand, so a view holder exists for position 0.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // ItemTouchHelper attaches itself as an item decoration, which is how it is found here.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
        (callback as ItemTouchHelper.Callback).onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.RIGHT)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), activity.trids())
        // The swiped row is deleted from the store, a keeps viewed, and with no sale message left
        // its chip goes and the empty text shows.
        assertNull(storedStatus("b"))
        assertEquals("viewed", storedStatus("a"))
        assertEquals(emptyList<String>(), activity.chips())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.txtDataNotAvailableView).visibility)
    }

    @Test
    fun localBroadcastsRefreshClickAndDismiss() {
        insertMessage("a", publishedDate = "2026-12-01 10:00:00")
        insertMessage("b", publishedDate = "2026-12-02 10:00:00")
        val activity = launch()
        // c is inserted after launch, so only the refresh broadcast can bring it into the list.
        insertMessage("c", publishedDate = "2026-12-03 10:00:00")
        broadcast("com.smartech.EVENT_INBOX_REFRESH")
        assertEquals(listOf("c", "b", "a"), activity.trids())

        broadcast("com.smartech.EVENT_PN_CLICKED", "b")
        // A click broadcast for b updates the in-memory status at position 1; an unknown trid
        // afterwards must not throw.
        assertEquals("clicked", (activity.list().adapter as SMTInboxNotificationAdapter).getItemFromPosition(1)!!.smtPayload.status)
        broadcast("com.smartech.EVENT_PN_CLICKED", "unknown")

        // Dismiss takes c out of the list but leaves its stored row.
        broadcast("com.smartech.EVENT_PN_DISMISSED", "c")
        assertEquals(listOf("b", "a"), activity.trids())
        assertTrue(storedStatus("c") != null)
    }

    @Test
    fun backLayoutFinishesUnlessDisabled() {
        // disableBack true hides the back layout; with false it shows, and a tap finishes the
        // activity.
        assertEquals(View.GONE, launch(disableBack = true).findViewById<View>(R.id.toolbar_layout_left).visibility)
        val activity = launch(disableBack = false)
        val back = activity.findViewById<View>(R.id.toolbar_layout_left)
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        assertTrue(activity.isFinishing)
    }
}
