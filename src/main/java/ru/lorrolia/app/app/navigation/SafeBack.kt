package ru.lorrolia.app.app.navigation

import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController

/**
 * Pops the back stack only when a previous entry exists, so the last entry is never popped.
 * [popBackStackOnce] also requires the current entry to be resumed, which guards against a double
 * [popBackStack] during transitions.
 */
fun NavController.popBackStackOnce(): Boolean {
    if (previousBackStackEntry == null) return false
    val top = currentBackStackEntry ?: return false
    if (top.lifecycle.currentState != Lifecycle.State.RESUMED) return false
    return popBackStack()
}

/**
 * Unlike popBackStackOnce, this skips the RESUMED check, so it can pop again while a transition is
 * still running.
 */
fun NavController.popBackStackUnlessLast(): Boolean {
    if (previousBackStackEntry == null) return false
    return popBackStack()
}
