package ru.lorrolia.app.feature.messages

import android.graphics.drawable.Drawable

import java.io.File

/** Состояние показа медиа: загрузка, картинка или видео с пропорциями, либо ошибка. */
internal sealed interface Shown {
  /**
   * Loading and Failed carry no data, so data objects give equality and a readable toString.
   */
  data object Loading : Shown
  class Picture(val drawable: Drawable, val ratio: Float) : Shown
  class Video(val file: File, val ratio: Float) : Shown
  data object Failed : Shown
}
