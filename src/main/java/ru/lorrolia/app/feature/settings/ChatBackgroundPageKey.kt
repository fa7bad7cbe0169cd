package ru.lorrolia.app.feature.settings

import ru.lorrolia.app.feature.chat.ChatBackground

// ключ элемента сетки по индексу: key(items[index])
class ChatBackgroundPageKey(
  private val key: (ChatBackground) -> Any?,
  private val items: List<ChatBackground>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
