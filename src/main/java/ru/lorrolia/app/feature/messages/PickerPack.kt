/*
 * One titled sticker set, listed in PickerData for the picker.
 */
package ru.lorrolia.app.feature.messages

internal class PickerPack(val title: String, val stickerIds: List<String>)
