/*
 * Serializable record of a post's channel, text and media; every field has a default, so keys
 * missing from the input decode to null or an empty media list.
 */
package ru.lorrolia.app.data.dm

import kotlinx.serialization.Serializable

@Serializable
data class DmForwardPostDto(
    val channelId: String? = null,
    val postId: String? = null,
    val channelTitle: String? = null,
    val text: String? = null,
    val snippet: String? = null,
    val mediaLayout: String? = null,
    val mediaSpoiler: Boolean? = null,
    val mediaItems: List<DmMediaItemDto> = emptyList(),
)
