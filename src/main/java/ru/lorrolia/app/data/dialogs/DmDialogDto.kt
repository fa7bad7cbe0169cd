/*
 * Serializable record of one direct-message dialog with a peer, identified by peerId.
 */
package ru.lorrolia.app.data.dialogs

import kotlinx.serialization.Serializable

/**
 * Only peerId is required when decoding; any other field that is absent takes null.
 */
@Serializable
data class DmDialogDto(
    val peerId: String,
    val peerLevel: String? = null,
    val peerDisplayId: String? = null,
    val peerNickname: String? = null,
    val peerAvatarKey: String? = null,
    val peerE2eeRegistered: Boolean? = null,
    val unreadCount: Int? = null,
    val lastMessage: DmLastMessageDto? = null,
)
