/*
 * Serializable holder of sender, text, creation time and media flag, each nullable and defaulting
 * to null when absent.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatReplySnapshotDto(
    val senderId: String? = null,
    val senderName: String? = null,
    val text: String? = null,
    val createdAt: String? = null,
    val hasMedia: Boolean? = null,
)
