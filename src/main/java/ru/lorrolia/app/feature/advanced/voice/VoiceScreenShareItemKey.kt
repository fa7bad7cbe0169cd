/*
 * Maps a list index to the key of that screen-share item.
 */
package ru.lorrolia.app.feature.advanced.voice

class VoiceScreenShareItemKey(
    private val key: (VoiceScreenShareUi) -> Any,
    private val items: List<VoiceScreenShareUi>,
) : (Int) -> Any {

    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
