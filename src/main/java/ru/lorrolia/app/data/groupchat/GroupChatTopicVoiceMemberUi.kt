package ru.lorrolia.app.data.groupchat

/** Участник голосового канала темы. */
data class GroupChatTopicVoiceMemberUi(
    val userId: String,
    val avatarKey: String?,
)
