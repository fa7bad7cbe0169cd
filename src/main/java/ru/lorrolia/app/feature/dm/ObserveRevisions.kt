/*
 * Keeps the view model reacting to revision changes; a StateFlow never completes, so this suspends
 * until the caller is cancelled.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.StateFlow

internal suspend fun DmChatViewModel.observeRevisions(revisionFlow: StateFlow<Long>) {
    revisionFlow.collect(RevisionCollector(this))
}
