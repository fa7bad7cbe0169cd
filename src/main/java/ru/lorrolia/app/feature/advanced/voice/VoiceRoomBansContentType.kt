/*
 * Turns a list index into the content type of the ban at that index.
 */
package ru.lorrolia.app.feature.advanced.voice

internal class VoiceRoomBansContentType(
    private val contentType: (VoiceRoomBan) -> Any,
    private val items: List<VoiceRoomBan>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
