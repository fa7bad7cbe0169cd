package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel

// Cached bound method reference to AdvancedTopicsViewModel.openCreateDialog(): Unit
internal class OpenCreateDialogReference(
    private val receiver: AdvancedTopicsViewModel,
) : Function0<Unit> {
    /**
     * Takes no arguments, so all dialog state changes happen inside the receiver.
     */
    override fun invoke() {
        return receiver.openCreateDialog()
    }
}
