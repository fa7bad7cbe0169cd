/*
 * Derives a six-digit comparison code by hashing a fixed prefix, the trimmed session id and a
 * 32-byte public key with SHA-256, then reducing the first three digest bytes.
 */
package ru.lorrolia.app.data.e2ee

import java.security.MessageDigest

object HistoryTransferSas {
    data class Result(
        val digits: String,
        val display: String
    )

    const val PREFIX = "LORROLIA-HISTORY-TRANSFER-V1|"

    /**
     * deriveSas V1 = (first three bytes of SHA-256(PREFIX || session_id || '|' || android_temp_pubkey_raw32),
     * read big-endian) % 1000000, zero-padded to six digits.
     */
    fun deriveV1(sessionId: String, androidTempPublicKeyRaw32: ByteArray): Result {
        require(androidTempPublicKeyRaw32.size == 32) { "android_temp_pubkey_must_be_32" }
        // Surrounding whitespace in the session id does not change the code, and a blank id fails.
        val sid = sessionId.trim()
        require(sid.isNotEmpty()) { "session_id_required" }

        val prefixed = "$PREFIX$sid|".toByteArray(Charsets.UTF_8) + androidTempPublicKeyRaw32
        val digest = MessageDigest.getInstance("SHA-256").digest(prefixed)

        // big-endian 24-bit value from the first three digest bytes
        val v = ((digest[0].toLong() and 0xFFL) shl 16) or
            ((digest[1].toLong() and 0xFFL) shl 8) or
            (digest[2].toLong() and 0xFFL)
        // The 24-bit value is at most 16777215, and 0x0F4240 (1000000) yields 000000.
        val digits = (v % 1_000_000L).toString().padStart(6, '0')
        // For example, 042137 displays as 042 137.
        val display = digits.substring(0, 3) + " " + digits.substring(3)

        prefixed.fill(0)
        digest.fill(0)
        return Result(digits = digits, display = display)
    }
}
