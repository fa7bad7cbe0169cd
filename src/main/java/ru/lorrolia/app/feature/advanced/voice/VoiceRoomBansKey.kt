/*
 * Turns a list index into the key of the ban at that index.
 */
package ru.lorrolia.app.feature.advanced.voice

internal class VoiceRoomBansKey(
    private val key: (VoiceRoomBan) -> Any,
    private val items: List<VoiceRoomBan>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
