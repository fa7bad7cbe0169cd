/*
 * A key function that ignores its item and always returns null.
 */
package ru.lorrolia.app.feature.advanced.voice

internal object VoiceRoomBansNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
