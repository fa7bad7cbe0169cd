package ru.lorrolia.app.feature.messages

import org.json.JSONObject

import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str

/**
 * Первое закреплённое сообщение из ответа (`pinnedMessages` или `pinned`): id и разобранный
 * сниппет. `null`, когда закрепов нет или у записи нет id.
 */
object PinnedEntries {
  /**
   * pinnedMessages takes precedence over pinned. The id comes from messageId, else id. The snippet
   * stays null when absent.
   */
  fun first(json: JSONObject?): Pair<String, String?>? {
    val items = json?.optJSONArray("pinnedMessages") ?: json?.optJSONArray("pinned")
    val item = items.objects().firstOrNull() ?: return null
    val messageId = item.str("messageId") ?: item.str("id") ?: return null
    return messageId to item.str("snippet")?.let { MessageMarkup.parse(it).first }
  }
}
