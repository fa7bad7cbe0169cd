/*
 * Forwards each invocation to retry on the wrapped DialogsViewModel, taking no arguments.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dialogs.DialogsViewModel

internal class RetryDialogs(private val viewModel: DialogsViewModel) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
