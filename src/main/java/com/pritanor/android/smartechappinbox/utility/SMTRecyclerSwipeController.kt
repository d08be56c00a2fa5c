/*
 * ItemTouchHelper callback that allows right swipes only, with no dragging, so onMove always
 * refuses. A finished swipe passes the holder's adapter position to the actions object, which
 * removes the row. While a row slides right, the delete icon is drawn centred vertically, half its
 * width in from the row's left edge.
 */
package com.pritanor.android.smartechappinbox.utility

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets a row be swiped right, drawing the delete icon behind it, and reports the swiped position.
 */
internal class SMTRecyclerSwipeController(
    private val actions: SMTSwipeControllerActions,
    private val deleteIcon: Drawable
) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(0, ItemTouchHelper.RIGHT)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // adapterPosition is -1 (NO_POSITION) when the holder is no longer bound to an adapter
        // item.
        actions.onRightSwiped(viewHolder.adapterPosition)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        if (dX > 0) {
            // For example, row top 100, height 80 and a 24×24 icon give icon top 128 and left
            // row.left + 12, so the icon spans 128 to 152 vertically.
            val top = itemView.top + (itemView.height - deleteIcon.intrinsicHeight) / 2
            val left = itemView.left + deleteIcon.intrinsicWidth / 2
            deleteIcon.setBounds(left, top, left + deleteIcon.intrinsicWidth, top + deleteIcon.intrinsicHeight)
            deleteIcon.draw(c)
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
