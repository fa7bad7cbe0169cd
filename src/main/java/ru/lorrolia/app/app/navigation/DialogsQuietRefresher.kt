/*
 * A suspend entry point that reloads the dialogs through the view model's quiet refresh.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dialogs.DialogsViewModel

internal class DialogsQuietRefresher(private val dialogsViewModel: DialogsViewModel) {
    suspend fun run() {
        dialogsViewModel.refreshQuietly()
    }
}
