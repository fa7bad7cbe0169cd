/*
 * Models the result of loading dialogs. Both Success and Failure carry per-source outcomes and a
 * flag for when every source failed on connectivity.
 */
package ru.lorrolia.app.data.dialogs

import ru.lorrolia.app.feature.dialogs.DialogsSource

/** Исход загрузки списка диалогов по источникам. */
sealed interface DialogsLoadResult {
    data class Success(
        val outcomes: Map<DialogsSource, DialogsSourceOutcome>,
        val allConnectivityFailure: Boolean = false,
    ) : DialogsLoadResult

    /**
     * Failure separates an invalid session and restriction from a plain message.
     */
    data class Failure(
        val message: String,
        val sessionInvalid: Boolean = false,
        val restricted: Boolean = false,
        val allConnectivityFailure: Boolean = false,
        val outcomes: Map<DialogsSource, DialogsSourceOutcome> = emptyMap(),
    ) : DialogsLoadResult
}
