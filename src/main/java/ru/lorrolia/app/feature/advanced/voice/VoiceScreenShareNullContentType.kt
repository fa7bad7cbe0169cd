/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.lorrolia.app.feature.advanced.voice

object VoiceScreenShareNullContentType : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
