/*
 * Holds the latest quality text for the whole process; @Volatile makes each write visible across
 * threads.
 */
package ru.lorrolia.app.feature.advanced.voice

/**
 * Последний текст диагностики качества видео.
 */
internal object VoiceVideoQualityDiagCache {
    @Volatile private var text: String? = null

    fun put(value: String) {
        text = value
    }

    fun peek(): String? = text

    fun clear() {
        text = null
    }
}
