package ru.lorrolia.app.data.dialogs

import ru.lorrolia.app.feature.dialogs.DialogsSource

/**
 * Progress of one load cycle, reported after each source finishes. pendingSources stays true
 * until every requested source has reported.
 */
data class DialogsCycleProgress(
    val outcomesSoFar: Map<DialogsSource, DialogsSourceOutcome>,
    val pendingSources: Boolean,
    val sessionInvalid: Boolean = false,
    val authRestricted: Boolean = false,
)
