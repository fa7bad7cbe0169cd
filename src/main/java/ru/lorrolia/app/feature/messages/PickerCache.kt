package ru.lorrolia.app.feature.messages

/**
 * Кеш пикера на жизнь процесса: собранные наборы и последняя открытая вкладка.
 */
internal object PickerCache {
  /**
   * Stays null until it is first set, and lives for the process, not a screen.
   */
  var data: PickerData? = null
  var lastTab: Int = 0
}
