/*
 * Holds one topic voice participant for kotlinx serialization; every field is nullable and
 * defaults to null, so absent keys decode as null.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatTopicVoiceParticipantDto(
    val userId: String? = null,
    val displayId: String? = null,
    val nickname: String? = null,
    val isPremium: Boolean? = null,
    val profileAvatarKey: String? = null,
    val avatarKey: String? = null,
)
