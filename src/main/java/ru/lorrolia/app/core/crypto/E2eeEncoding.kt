/*
 * Converts bytes to and from standard padded Base64. Decoding trims whitespace and returns null
 * for blank or malformed input instead of throwing.
 */
package ru.lorrolia.app.core.crypto

import java.util.Base64

object E2eeEncoding {
    fun encodeStandardBase64(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(bytes)

    fun decodeStandardBase64(value: String): ByteArray? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        return try {
            Base64.getDecoder().decode(trimmed)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
