/*
 * Exposes one AdvancedTopicsViewModel as a String callback for title edits and forwards every
 * value it receives.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel

// Cached bound method reference to AdvancedTopicsViewModel.onCreateTitleChange(String): Unit
internal class CreateTitleChangeReference(
    private val receiver: AdvancedTopicsViewModel,
) : Function1<String, Unit> {
    /**
     * Each call forwards at once, and no value is filtered or buffered.
     */
    override fun invoke(p1: String) {
        return receiver.onCreateTitleChange(p1)
    }
}
