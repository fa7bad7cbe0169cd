/*
 * Maps a list index to that item's content type, for index-based lazy list lookups.
 */
package ru.lorrolia.app.feature.advanced.voice

class VoiceScreenShareItemContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
