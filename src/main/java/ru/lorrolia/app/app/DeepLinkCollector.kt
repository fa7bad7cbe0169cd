/*
 * Turns each deep-link URI it collects into one UI action: opening a screen, setting an invite
 * token or handing off an incoming call. The emit method first clears the shared pending link,
 * then branches on the target that DeepLinks parses from the URI. Channel and group targets are
 * looked up over REST before navigating, while the other targets act straight away.
 */
package ru.lorrolia.app.app

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.app.navigation.DeepLinks
import ru.lorrolia.app.app.navigation.LorroliaDestination
import ru.lorrolia.app.core.network.urlPart
import ru.lorrolia.app.core.notifications.LorroliaPush
import ru.lorrolia.app.feature.calls.DmCallManager
import ru.lorrolia.app.feature.channels.InviteLinks

// Обрабатывает входящие deep link'и: сбрасывает ожидающую ссылку и открывает нужный экран.
internal class DeepLinkCollector(
    private val app: LorroliaApplication,
    private val navController: NavHostController,
    private val callManager: DmCallManager?,
    private val inviteToken: MutableState<String?>,
) : FlowCollector<Uri> {
    override suspend fun emit(uri: Uri) {
        // Cleared before parsing, so the pending link is reset even when the URI maps to no
        // target.
        DeepLinks.pending.value = null
        when (val t = DeepLinks.parse(uri)) {
            is DeepLinks.Target.Channel -> {
                // The slug is escaped with urlPart before it is placed in the request path.
                val r = app.rest.get("channels/by-slug/${urlPart(t.slug)}")
                val ch = r.json?.optJSONObject("channel")
                // A missing "channel" object, including a response with no JSON, shows a toast
                // instead of navigating.
                if (ch != null) navController.navigate(LorroliaDestination.Channel(ch.optString("id"), ch.optString("title")))
                else Toast.makeText(app, "Канал не найден", Toast.LENGTH_SHORT).show()
            }
            is DeepLinks.Target.Invite -> inviteToken.value = InviteLinks.token(t.token)
            is DeepLinks.Target.Direct -> navController.navigate(LorroliaDestination.DmChat(t.peerId))
            is DeepLinks.Target.Group -> {
                val r = app.rest.get("group-chats/${urlPart(t.chatId)}")
                val chat = r.json?.optJSONObject("chat")
                // The "== true" check treats a missing chat as not advanced, so the app still
                // opens the plain group chat, with an empty title.
                if (chat?.optBoolean("isAdvanced") == true) {
                    navController.navigate(LorroliaDestination.AdvancedChatTopics(t.chatId, chat.optString("title")))
                } else {
                    navController.navigate(LorroliaDestination.GroupChat(t.chatId, chat?.optString("title") ?: ""))
                }
            }
            is DeepLinks.Target.Call -> {
                // Отменяем уведомление о звонке и передаём входящий звонок менеджеру.
                LorroliaPush.cancelCallNotification(app)
                // Nothing happens here when no call manager was supplied, although the call
                // notification is already cancelled.
                callManager?.onPushIncoming(t.sessionId, t.callerId, t.dialogId)
            }
            // A URI that matches no known target is ignored.
            null -> {}
        }
    }
}
