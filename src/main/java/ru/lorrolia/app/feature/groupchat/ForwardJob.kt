/*
 * Forwards a text body to either a group or a direct chat and reports success or failure as a
 * snack message.
 */
package ru.lorrolia.app.feature.groupchat

import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.feature.messages.ForwardTarget

internal class ForwardJob(
    private val target: ForwardTarget,
    private val api: LorroliaRest,
    private val body: String,
    private val viewModel: GroupChatViewModel,
) {
    suspend fun run() {
        val ok = if (target.isGroup) {
            api.post("group-chats/${target.id}/messages", JSONObject().put("text", body)).ok
        } else {
            // If no forwardToDirect handler is set, a direct forward counts as failed.
            viewModel.forwardToDirect?.invoke(target.id, body) ?: false
        }
        viewModel.snackMessage = if (ok) "Переслано" else "Не удалось переслать"
        viewModel.publish()
    }
}
