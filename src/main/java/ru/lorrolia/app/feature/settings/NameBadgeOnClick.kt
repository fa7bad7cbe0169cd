package ru.lorrolia.app.feature.settings

import ru.lorrolia.app.feature.people.NameBadgeInfo

// обработчик нажатия на бейдж: передаёт его id в onPick
private class NameBadgeOnClick(
  private val onPick: (String) -> Unit,
  private val badge: NameBadgeInfo,
) : () -> Unit { override fun invoke() { onPick(badge.id) } }
