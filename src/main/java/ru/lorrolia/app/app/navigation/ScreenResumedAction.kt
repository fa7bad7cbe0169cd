/*
 * Tells the history transfer view model that its screen resumed, packaged as a callback.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.e2ee.HistoryTransferViewModel

internal class ScreenResumedAction(private val viewModel: HistoryTransferViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onScreenResumed()
    }
}
