/*
 * Wraps the history transfer view model's payload consumption as a no-argument callback object.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.e2ee.HistoryTransferViewModel

internal class ConsumePayloadAction(private val viewModel: HistoryTransferViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.consumePayload()
    }
}
