/*
 * Exposes history transfer session creation as a no-argument callback that calls the view model.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.e2ee.HistoryTransferViewModel

internal class CreateSessionAction(private val viewModel: HistoryTransferViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.createSession()
    }
}
