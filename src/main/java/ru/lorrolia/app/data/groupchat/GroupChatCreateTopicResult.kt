/*
 * Models every outcome of creating a group chat topic as one sealed type, so an exhaustive when
 * must handle success and each failure.
 */
package ru.lorrolia.app.data.groupchat

sealed interface GroupChatCreateTopicResult {
    data class Ok(val topic: GroupChatTopicUi) : GroupChatCreateTopicResult
    data class Rejected(val message: String) : GroupChatCreateTopicResult
    data object Forbidden : GroupChatCreateTopicResult
    data object Unauthorized : GroupChatCreateTopicResult
    data object NetworkError : GroupChatCreateTopicResult
    data object InvalidResponse : GroupChatCreateTopicResult
}
