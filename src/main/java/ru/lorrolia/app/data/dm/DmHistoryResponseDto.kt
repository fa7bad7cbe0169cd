/*
 * Decoded history page; absent fields default to an empty message list or null.
 */
package ru.lorrolia.app.data.dm

import kotlinx.serialization.Serializable

@Serializable
data class DmHistoryResponseDto(
    val messages: List<DmMessageDto> = emptyList(),
    val hasMore: Boolean? = null,
    val pageSize: Int? = null,
)
