/*
 * Turns a list index into a content type by applying contentType to the event stored at that
 * index.
 */
package ru.lorrolia.app.feature.advanced.voice

import ru.lorrolia.app.data.realtime.VoiceRoomEvent

internal class VoiceRoomMenuContentType(
    private val contentType: (VoiceRoomEvent) -> Any,
    private val items: List<VoiceRoomEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
