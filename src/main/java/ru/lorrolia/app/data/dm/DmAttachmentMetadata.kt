/*
 * Builds attachment metadata for a content URI. resolve asks the content provider for the display
 * name and size, and reads the MIME type. It then cleans the name, or makes one from the MIME
 * type, and maps the MIME type to a kind string. The helpers hold no state and can be called on
 * their own. toE2eeKind passes a kind string to the E2EE media parser.
 */
package ru.lorrolia.app.data.dm

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.util.Locale
import ru.lorrolia.app.data.e2ee.media.E2eeMediaKind
import ru.lorrolia.app.data.e2ee.media.E2eeMediaPayloadParser

object DmAttachmentMetadata {
    fun resolve(
        contentResolver: ContentResolver,
        uri: Uri,
    ): DmAttachmentSourceMeta {
        var displayName: String? = null
        var size: Long? = null
        // Query failures are swallowed, so name and size stay null and resolution still returns a
        // result.
        runCatching {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    displayName = if (nameIdx >= 0) cursor.getString(nameIdx) else null
                    size =
                        if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) {
                            // Negative sizes count as unknown and become null.
                            cursor.getLong(sizeIdx).takeIf { it >= 0L }
                        } else {
                            null
                        }
                }
            }
        }
        var mime = contentResolver.getType(uri)?.trim().orEmpty()
        // A missing or blank type falls back to a generic binary type, which gives kind document.
        if (mime.isEmpty()) mime = "application/octet-stream"

        val safeName =
            sanitizeFilename(displayName)
                ?: fallbackName(mime)

        val kind = kindFromMime(mime)
        return DmAttachmentSourceMeta(
            displayName = safeName,
            mime = mime,
            size = size,
            kind = kind,
        )
    }

    fun kindFromMime(mime: String): String {
        val lower = mime.lowercase(Locale.ROOT)
        // Prefix match ignoring case, e.g. IMAGE/PNG gives photo; anything unmatched gives
        // document.
        return when {
            lower.startsWith("image/") -> "photo"
            lower.startsWith("video/") -> "video"
            lower.startsWith("audio/") -> "music"
            else -> "document"
        }
    }

    fun sanitizeFilename(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Keeps only the last path segment for either separator, e.g. a/b\c.txt becomes c.txt.
        val trimmed = raw.trim().substringAfterLast('/').substringAfterLast('\\')
        val cleaned =
            trimmed.map { ch ->
                when {
                    ch.code < 32 -> '_'
                    ch == '/' || ch == '\\' -> '_'
                    ch in "<>:\"|?*" -> '_'
                    else -> ch
                }
            }.joinToString("")
        var noDots = cleaned
        // Each pair of dots becomes an underscore, e.g. a...b ends as a_.b.
        while (noDots.contains("..")) {
            noDots = noDots.replace("..", "_")
        }
        // Strips outer dots and spaces; an empty result returns null so the caller uses
        // fallbackName.
        val final = noDots.trim('.').trim()
        if (final.isEmpty()) return null
        // Names are capped at 180 characters.
        return final.take(180)
    }

    fun fallbackName(mime: String): String {
        val ext =
            when {
                // Unlike kindFromMime, these checks are case-sensitive; the result looks like
                // file_<millis>.jpg.
                mime.startsWith("image/") -> ".jpg"
                mime.startsWith("video/") -> ".mp4"
                mime.startsWith("audio/") -> ".mp3"
                mime.contains("pdf") -> ".pdf"
                else -> ".bin"
            }
        return "file_${System.currentTimeMillis()}$ext"
    }

    /** Strips a trailing extension (e.g. nice.jpg → nice). */
    fun titleFromFilename(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        val dot = base.lastIndexOf('.')
        // Requiring dot > 0 keeps dotfiles whole, e.g. .env stays .env.
        return if (dot > 0) base.substring(0, dot) else base
    }

    fun toE2eeKind(kind: String): E2eeMediaKind = E2eeMediaPayloadParser.normalizeKind(kind)
}
