/*
 * Turns a list index into the key of the event at that position by applying the key function.
 */
package ru.lorrolia.app.feature.advanced.voice

import ru.lorrolia.app.data.realtime.VoiceRoomEvent

internal class VoiceRoomMenuKey(
    private val key: (VoiceRoomEvent) -> Any,
    private val items: List<VoiceRoomEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
