/*
 * Wraps a forwarded message's details as JSON between a marker prefix and suffix, and reads them
 * back out of message text. build emits only the marker block. parse takes the first prefix and
 * the next suffix after it, and the text after the suffix becomes the comment.
 */
package ru.lorrolia.app.feature.messages

import org.json.JSONObject
import ru.lorrolia.app.core.network.str

object ForwardEnvelope {
    private const val PREFIX = "\u2063LORROLIA_FWD:"
    private const val SUFFIX = "\u2063"

    data class Parsed(val author: String, val snippet: String, val comment: String)

    fun build(scope: String, id: String, senderId: String, author: String, snippet: String): String {
        val payload = JSONObject()
            .put("v", 1)
            .put("scope", scope)
            .put("author", author)
            .put("sid", senderId)
            .put("sn", snippet.take(300))
            .put("src", id)
        return PREFIX + payload + SUFFIX
    }

    fun parse(text: String): Parsed? {
        val start = text.indexOf(PREFIX)
        if (start < 0) return null
        val end = text.indexOf(SUFFIX, start + PREFIX.length)
        if (end < 0) return null
        // Malformed JSON yields null, so plainPreview returns the raw text unchanged.
        val json = runCatching { JSONObject(text.substring(start + PREFIX.length, end)) }.getOrNull() ?: return null
        return Parsed(
            json.str("author") ?: "Сообщение",
            json.str("sn").orEmpty(),
            text.substring(end + SUFFIX.length).trim(),
        )
    }

    fun plainPreview(text: String): String {
        val parsed = parse(text) ?: return text
        return parsed.comment.ifBlank { "Переслано: ${parsed.snippet}" }
    }
}
