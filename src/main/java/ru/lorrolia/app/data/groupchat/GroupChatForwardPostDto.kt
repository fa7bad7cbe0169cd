/*
 * Serializable forwarded-post record; every field defaults to null, so decoding accepts input
 * missing any of them.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatForwardPostDto(
    val channelId: String? = null,
    val postId: String? = null,
    val channelTitle: String? = null,
    val text: String? = null,
    val snippet: String? = null
)
