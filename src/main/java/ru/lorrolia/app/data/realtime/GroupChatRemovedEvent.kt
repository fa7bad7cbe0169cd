package ru.lorrolia.app.data.realtime

/** The current user was removed from the chat; banned says whether it was a ban. */
data class GroupChatRemovedEvent(
    val chatId: String,
    val banned: Boolean,
)
