/*
 * Lets one AdvancedTopicsViewModel instance be passed as a one-argument function, so screens can
 * use it as a callback.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel

// Cached bound method reference to AdvancedTopicsViewModel.confirmCreateTopic(String?): Unit
internal class ConfirmCreateTopicReference(
    private val receiver: AdvancedTopicsViewModel,
) : Function1<String?, Unit> {
    /**
     * A null argument passes through unchanged.
     */
    override fun invoke(p1: String?) {
        return receiver.confirmCreateTopic(p1)
    }
}
