package ru.lorrolia.app.data.dm

import kotlinx.serialization.Serializable

/**
 * One attachment of a direct message or of a forwarded post. Every field defaults to null, so a
 * payload that leaves any key out still decodes.
 */
@Serializable
data class DmMediaItemDto(
    val storageKey: String? = null,
    val kind: String? = null,
    val mime: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val audio: Audio? = null,
) {
    /** Music metadata; durationMs is also read for voice items. */
    @Serializable
    data class Audio(
        val title: String? = null,
        val artist: String? = null,
        val durationMs: Long? = null,
    )
}
