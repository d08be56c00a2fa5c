/*
 * Watches a RecyclerView with a vertical LinearLayoutManager and leaves loading and last-page
 * state to subclasses. On each scroll callback it reports whether the list can move up or down at
 * all. It asks for more items only on a downward scroll, when no load is running, the last page is
 * not reached and the final adapter item is the last one visible. Scroll-state changes are passed
 * straight on to the subclass.
 */
package com.pritanor.android.smartechappinbox.views.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when a scroll down brings the last item into view.
 */
internal abstract class PaginationListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Called on every onScrolled, whatever dy is, with true if the list can move in either
        // direction.
        isRecyclerViewScrollable(recyclerView.canScrollVertically(1) || recyclerView.canScrollVertically(-1))
        // Example: with 10 items, the check passes only while position 9 is the last visible one;
        // isLoading stops a second request while one is still running.
        if (dy > 0 && !isLoading() && !isLastPage() &&
            layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1
        ) {
            loadMoreItems()
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        onScrollStateChangedRecyclerView(recyclerView, newState)
    }

    abstract fun isRecyclerViewScrollable(scrollable: Boolean)

    abstract fun onScrollStateChangedRecyclerView(recyclerView: RecyclerView, newState: Int)

    abstract fun isLastPage(): Boolean

    abstract fun isLoading(): Boolean

    abstract fun loadMoreItems()
}
