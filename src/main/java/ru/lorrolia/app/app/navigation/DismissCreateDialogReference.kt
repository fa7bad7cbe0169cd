/*
 * Turns one AdvancedTopicsViewModel into a no-argument callback, and each invoke calls
 * dismissCreateDialog once.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel

// Cached bound method reference to AdvancedTopicsViewModel.dismissCreateDialog(): Unit
internal class DismissCreateDialogReference(
    private val receiver: AdvancedTopicsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        return receiver.dismissCreateDialog()
    }
}
