package ru.lorrolia.app.feature.messages

/** Содержимое пикера: наборы стикеров и id GIF. */
internal class PickerData(
  val packs: List<PickerPack>,
  val gifIds: List<String>,
)
