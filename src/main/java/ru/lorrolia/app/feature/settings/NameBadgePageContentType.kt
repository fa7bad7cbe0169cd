/*
 * Turns a per-badge content-type function into an index-based one by looking up items[index].
 */
package ru.lorrolia.app.feature.settings

import ru.lorrolia.app.feature.people.NameBadgeInfo

class NameBadgePageContentType(
  private val contentType: (NameBadgeInfo) -> Any?,
  private val items: List<NameBadgeInfo>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
