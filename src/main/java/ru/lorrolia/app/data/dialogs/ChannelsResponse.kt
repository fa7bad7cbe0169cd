package ru.lorrolia.app.data.dialogs

import kotlinx.serialization.Serializable

/**
 * A response without a channels field decodes to an empty list.
 */
@Serializable
data class ChannelsResponse(
    val channels: List<ChannelDto> = emptyList(),
)
