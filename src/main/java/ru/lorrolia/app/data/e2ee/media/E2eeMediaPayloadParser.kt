/*
 * Turns attachment entries from message JSON into media descriptors that carry the file key and
 * nonce, then into key-free references for display. parseItems runs each element through parseOne
 * with its position and drops malformed entries. Dropped entries leave gaps, so an index always
 * matches the entry's original position. toRef removes the key material and cleans the file name.
 * kindLabel and kindLabelFromElement give the user-facing labels.
 */
package ru.lorrolia.app.data.e2ee.media

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import ru.lorrolia.app.core.crypto.E2eeEncoding

object E2eeMediaPayloadParser {
    /**
     * Matching ignores case and surrounding spaces, so " Photo " gives PHOTO. Null, blank or
     * unrecognized values give UNKNOWN.
     */
    fun normalizeKind(raw: String?): E2eeMediaKind =
        when (raw?.trim()?.lowercase().orEmpty()) {
            "voice", "audio/voice" -> E2eeMediaKind.VOICE
            "audio", "music", "audio_track" -> E2eeMediaKind.MUSIC
            "image", "photo" -> E2eeMediaKind.PHOTO
            "video" -> E2eeMediaKind.VIDEO
            "document", "file", "attachment" -> E2eeMediaKind.DOCUMENT
            else -> E2eeMediaKind.UNKNOWN
        }

    fun parseItems(messageId: String, elements: List<JsonElement>): List<E2eeMediaDescriptor> {
        if (elements.isEmpty()) return emptyList()
        // mapIndexedNotNull passes the original index, so if the second entry is skipped the third
        // still gets index 2.
        return elements.mapIndexedNotNull { index, element -> parseOne(messageId, index, element) }
    }

    /**
     * Returns null if the element is not an object, if sk or fk is missing, if fk does not decode
     * to exactly 32 bytes, or if a legacy entry lacks a valid nonce.
     */
    fun parseOne(messageId: String, index: Int, element: JsonElement): E2eeMediaDescriptor? {
        val obj = element as? JsonObject ?: return null
        val storageKey = obj.stringField("sk") ?: return null
        val fileKeyB64 = obj.stringField("fk") ?: return null
        val fileKey = E2eeEncoding.decodeStandardBase64(fileKeyB64) ?: return null
        if (fileKey.size != 32) return null
        val formatRaw = obj.stringField("fmt")?.lowercase()
        // Any fmt other than "olcm", including a missing one, is treated as legacy secretbox, and
        // that format requires a nonce.
        val format =
            when (formatRaw) {
                "olcm" -> E2eeMediaFormat.OLCM
                else -> E2eeMediaFormat.LEGACY_SECRETBOX
            }
        val nonceB64 = obj.stringField("fn")
        val nonce =
            when (format) {
                // OLCM entries take no separate nonce here, so any fn value is ignored.
                E2eeMediaFormat.OLCM -> null
                else -> {
                    // The legacy nonce must decode to exactly 24 bytes, otherwise the whole item
                    // is dropped.
                    if (nonceB64.isNullOrEmpty()) return null
                    E2eeEncoding.decodeStandardBase64(nonceB64)?.takeIf { it.size == 24 }
                        ?: return null
                }
            }

        val kind = normalizeKind(obj.stringField("kind"))
        val mime = obj.stringField("mime")
        val name = obj.stringField("name")
        val size = obj.longField("size")

        val audio = obj["audio"] as? JsonObject
        val voice = obj["voice"] as? JsonObject
        val title = (audio?.get("title") as? JsonPrimitive)?.contentOrNull
        val artist = (audio?.get("artist") as? JsonPrimitive)?.contentOrNull
        // Prefers voice.durationMs and falls back to audio.durationMs when the first is missing or
        // not a whole number.
        val voiceDuration =
            (voice?.get("durationMs") as? JsonPrimitive)?.longOrNull
                ?: (audio?.get("durationMs") as? JsonPrimitive)?.longOrNull
        val voiceWaveform =
            try {
                voice?.get("waveform")?.let { Json.decodeFromJsonElement(ListSerializer(Float.serializer()), it) }
            } catch (e: Exception) {
                null
            }

        // mediaId joins message id, position and storage key, so message "m1", index 0 and key
        // "abc" give "m1:0:abc".
        return E2eeMediaDescriptor(
            mediaId = "$messageId:$index:$storageKey",
            messageId = messageId,
            index = index,
            storageKey = storageKey,
            fileKey = fileKey,
            fileNonce = nonce,
            format = format,
            kind = kind,
            mime = mime,
            name = name,
            originalSize = size,
            audioTitle = title,
            audioArtist = artist,
            voiceDurationMs = voiceDuration,
            voiceWaveform = voiceWaveform,
        )
    }

    /**
     * Returns the value trimmed. A missing key, a non-primitive value, JSON null or a blank string
     * all give null.
     */
    private fun JsonObject.stringField(key: String): String? {
        val prim = this[key] as? JsonPrimitive ?: return null
        val str = prim.contentOrNull ?: return null
        val t = str.trim()
        return t.ifEmpty { null }
    }

    private fun JsonObject.longField(key: String): Long? {
        val prim = this[key] as? JsonPrimitive ?: return null
        // A non-numeric or fractional value gives null.
        return prim.longOrNull
    }

    /**
     * The reference leaves out fileKey, fileNonce and format, so it carries no decryption
     * material.
     */
    fun toRef(d: E2eeMediaDescriptor): E2eeMediaRef =
        E2eeMediaRef(
            mediaId = d.mediaId,
            messageId = d.messageId,
            index = d.index,
            storageKey = d.storageKey,
            kind = d.kind,
            mime = d.mime,
            displayName = sanitizeDisplayName(d.name),
            originalSize = d.originalSize,
            audioTitle = d.audioTitle,
            audioArtist = d.audioArtist,
            voiceDurationMs = d.voiceDurationMs,
            voiceWaveform = d.voiceWaveform,
        )

    fun sanitizeDisplayName(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Trace: "../a:b" becomes ".._a:b", then "__a:b", then "__a_b". Control and reserved
        // characters also become underscores, and the result is cut to 180 characters.
        val cleaned =
            raw.trim()
                .replace("\\", "_")
                .replace("/", "_")
                .replace("..", "_")
                .map { ch ->
                    if (ch < ' ' || ch in "<>:\"|?*") '_' else ch
                }
                .joinToString("")
                .take(180)
        return cleaned.ifBlank { null }
    }

    fun kindLabel(kind: E2eeMediaKind): String =
        when (kind) {
            E2eeMediaKind.PHOTO -> "Фото"
            E2eeMediaKind.VIDEO -> "Видео"
            E2eeMediaKind.VOICE -> "Голосовое сообщение"
            E2eeMediaKind.MUSIC -> "Музыка"
            E2eeMediaKind.DOCUMENT -> "Файл"
            E2eeMediaKind.UNKNOWN -> "Вложение"
        }

    /** Подпись только по полям kind/mime элемента. */
    fun kindLabelFromElement(element: JsonElement): String? {
        val obj = element as? JsonObject ?: return null
        val kind = normalizeKind(obj.stringField("kind"))
        // kind takes priority, and mime prefixes are checked only when kind is UNKNOWN. Any other
        // non-empty mime counts as a document, and no mime gives null.
        if (kind != E2eeMediaKind.UNKNOWN) return kindLabel(kind)
        val mime = obj.stringField("mime")?.lowercase().orEmpty()
        return when {
            mime.startsWith("image/") -> kindLabel(E2eeMediaKind.PHOTO)
            mime.startsWith("video/") -> kindLabel(E2eeMediaKind.VIDEO)
            mime.startsWith("audio/") -> kindLabel(E2eeMediaKind.MUSIC)
            mime.isNotEmpty() -> kindLabel(E2eeMediaKind.DOCUMENT)
            else -> null
        }
    }
}
