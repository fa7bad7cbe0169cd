/*
 * Ignores the item it is given and returns null for every input.
 */
package ru.lorrolia.app.feature.advanced.voice

internal object VoiceRoomMenuNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
