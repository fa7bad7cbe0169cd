/*
 * Keeps legacy placeholder text out of voice message captions whenever the voice media itself is
 * available.
 */
package ru.lorrolia.app.data.voice

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Устаревшие placeholder-тексты голосовых; не показываем под плеером при готовом медиа. */
object VoiceLegacyFallbackText {
    private val PATTERN = Regex(
        "^Голосовое сообщение\\.?\\s*Обновите приложение\\.?$",
        RegexOption.IGNORE_CASE,
    )

    const val CANONICAL = "Голосовое сообщение. Обновите приложение."

    /**
     * Null or blank text gives null; a legacy hint gives null only when media exists, otherwise
     * the trimmed text returns.
     */
    fun displayCaptionForVoiceMessage(rawText: String?, hasVoiceMedia: Boolean): String? {
        val trimmed = rawText?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (hasVoiceMedia && isLegacyHint(trimmed)) return null
        return trimmed
    }

    fun isLegacyHint(text: String?): Boolean {
        val t = text?.trim().orEmpty()
        if (t.isEmpty()) return false
        if (t == CANONICAL) return true
        // Also matches variants with a missing dot or space, e.g. "Голосовое сообщение Обновите
        // приложение".
        return PATTERN.matches(t)
    }
}
