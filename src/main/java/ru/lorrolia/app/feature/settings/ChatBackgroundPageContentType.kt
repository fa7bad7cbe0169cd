/*
 * Turns a per-background content-type function into an index-based one by looking up items[index].
 */
package ru.lorrolia.app.feature.settings

import ru.lorrolia.app.feature.chat.ChatBackground

class ChatBackgroundPageContentType(
  private val contentType: (ChatBackground) -> Any?,
  private val items: List<ChatBackground>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
