/*
 * Closed set of outcomes for loading a chat's topics: Ok carries the chat id and display-ready
 * topics, six failure cases follow, and only Rejected carries a message.
 */
package ru.lorrolia.app.data.groupchat

sealed interface GroupChatTopicsResult {
    data class Ok(
        val chatId: String,
        val topics: List<GroupChatTopicUi>
    ) : GroupChatTopicsResult

    data object NotFound : GroupChatTopicsResult
    data object Forbidden : GroupChatTopicsResult
    data object Unauthorized : GroupChatTopicsResult
    data object InvalidResponse : GroupChatTopicsResult
    data class Rejected(val message: String) : GroupChatTopicsResult
    data object NetworkError : GroupChatTopicsResult
}
