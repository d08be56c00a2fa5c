/*
 * Receives swipe results; onRightSwiped does nothing unless a subclass overrides it.
 */
package com.pritanor.android.smartechappinbox.utility

abstract class SMTSwipeControllerActions {
    open fun onRightSwiped(position: Int) {}
}
