/*
 * Applies the server's answer to a message delete to the chat model, then republishes the model.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult

internal class DeleteMessageResult(
    private val ack: VoiceSimpleAckResult,
    private val model: GroupChatViewModel,
    private val message: GroupChatMessageUiModel,
) {
    suspend fun apply() {
        when (ack) {
            VoiceSimpleAckResult.Ok -> {
                // Drops every message with the deleted id; if no message has that id, the list
                // stays the same.
                model.messages = model.messages.filterNot { it.id == message.id }
            }

            is VoiceSimpleAckResult.Rejected -> {
                model.snackMessage = ack.error
            }

            else -> {
                model.snackMessage = "Нет соединения с сервером"
            }
        }
        // Runs after every branch, so both the removal and any error text reach the UI.
        model.publish()
    }
}
