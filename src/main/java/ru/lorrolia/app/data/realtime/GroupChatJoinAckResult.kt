/*
 * Lists the outcomes of a group-chat join acknowledgement as a sealed set; each of the five cases
 * carries the chat id, a generation and a request epoch.
 */
package ru.lorrolia.app.data.realtime

sealed interface GroupChatJoinAckResult {
    data class Ok(val chatId: String, val generation: Int, val requestEpoch: Long) : GroupChatJoinAckResult
    /**
     * Only this case adds failure details, and code and error may each be null.
     */
    data class Fail(
        val chatId: String,
        val code: String?,
        val error: String?,
        val generation: Int,
        val requestEpoch: Long,
    ) : GroupChatJoinAckResult
    data class Timeout(val chatId: String, val generation: Int, val requestEpoch: Long) : GroupChatJoinAckResult
    data class Disconnected(val chatId: String, val generation: Int, val requestEpoch: Long) : GroupChatJoinAckResult
    data class Stale(val chatId: String, val generation: Int, val requestEpoch: Long) : GroupChatJoinAckResult
}
