package ru.lorrolia.app.feature.settings

import ru.lorrolia.app.feature.people.NameBadgeInfo

// ключ элемента сетки по индексу: key(items[index])
class NameBadgePageKey(
  private val key: (NameBadgeInfo) -> Any?,
  private val items: List<NameBadgeInfo>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = key(items[index]) }
