/*
 * Serializable list of group chats, decoding to empty when the field is absent.
 */
package ru.lorrolia.app.data.dialogs

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatsResponse(
    val chats: List<GroupChatDto> = emptyList(),
)
