/*
 * Outcome of loading a message history: one success case carrying data, and five failure cases
 * carrying none.
 */
package ru.lorrolia.app.data.dm

import ru.lorrolia.app.feature.dm.DmMessageUiModel

sealed interface DmHistoryResult {
    /**
     * Holds both mapped and raw messages; hasMore is non-null here, unlike in the response DTO.
     */
    data class Ok(
        val messages: List<DmMessageUiModel>,
        val rawMessages: List<DmMessageDto>,
        val hasMore: Boolean,
        val oldestMessageId: String?,
    ) : DmHistoryResult

    data object Unauthorized : DmHistoryResult

    data object Forbidden : DmHistoryResult

    data object NotFound : DmHistoryResult

    data object NetworkError : DmHistoryResult

    data object InvalidResponse : DmHistoryResult
}
