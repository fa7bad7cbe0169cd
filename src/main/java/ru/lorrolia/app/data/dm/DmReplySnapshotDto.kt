/*
 * Serializable snapshot of a replied-to message: sender, text, creation time and media flag, all
 * optional.
 */
package ru.lorrolia.app.data.dm

import kotlinx.serialization.Serializable

@Serializable
data class DmReplySnapshotDto(
    val senderId: String? = null,
    val senderName: String? = null,
    val text: String? = null,
    val createdAt: String? = null,
    val hasMedia: Boolean? = null,
)
