/*
 * Exposes one AdvancedTopicsViewModel as a String callback that forwards each query string to
 * onQueryChange unchanged.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel

// Cached bound method reference to AdvancedTopicsViewModel.onQueryChange(String): Unit
internal class QueryChangeReference(
    private val receiver: AdvancedTopicsViewModel,
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        return receiver.onQueryChange(p1)
    }
}
