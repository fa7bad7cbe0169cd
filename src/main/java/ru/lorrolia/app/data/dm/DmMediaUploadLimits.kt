/*
 * Maps a media kind, the sender's level and the premium flag to a byte limit. It then checks a
 * plaintext size against that limit using the estimated encrypted size, not the raw size.
 */
package ru.lorrolia.app.data.dm

import ru.lorrolia.app.data.e2ee.media.OlcmWriter

/**
 * DM media size limits, checked against the estimated encrypted size.
 * Every limit is capped at [GLOBAL_MAX_BYTES] (48 MiB).
 */
object DmMediaUploadLimits {
    const val GLOBAL_MAX_BYTES: Long = 48L * 1024 * 1024

    const val MAX_ATTACHMENTS = 10

    /** Up to this size, e2ee uses SecretBox (plaintext + 16 tag). */
    const val SECRETBOX_MAX_PLAIN: Long = 1024L * 1024

    fun effectiveLimitBytes(mediaKind: String, level: String?, isPremium: Boolean): Long {
        // Premium takes priority over level. isPremium or level "premium" gives premium, "2" or
        // "level2" gives tier 2, and anything else, including null, gives tier 1.
        val tier = when {
            isPremium || level.equals("premium", ignoreCase = true) -> "premium"
            level == "2" || level.equals("level2", ignoreCase = true) -> "2"
            else -> "1"
        }
        // The kind is matched case-insensitively, and unknown kinds fall into the last group. For
        // example, "Photo" at tier 1 gives 5 MiB (5242880 bytes).
        val raw = when (mediaKind.lowercase()) {
            "photo" -> when (tier) {
                "premium" -> 16L * 1024 * 1024
                "2" -> 8L * 1024 * 1024
                else -> 5L * 1024 * 1024
            }
            "video" -> when (tier) {
                "premium" -> 48L * 1024 * 1024
                "2" -> 40L * 1024 * 1024
                else -> 25L * 1024 * 1024
            }
            "voice", "audio", "music" -> when (tier) {
                "premium" -> 48L * 1024 * 1024
                "2" -> 30L * 1024 * 1024
                else -> 15L * 1024 * 1024
            }
            else -> when (tier) {
                "premium" -> 48L * 1024 * 1024
                "2" -> 50L * 1024 * 1024
                else -> 20L * 1024 * 1024
            }
        }
        return minOf(raw, GLOBAL_MAX_BYTES)
    }

    fun estimateEncryptedBytes(plaintext: Long): Long = when {
        // Example: a plaintext of exactly 1 MiB (1048576) is estimated at 1048592 bytes. Anything
        // larger uses the OlcmWriter estimate instead.
        plaintext <= SECRETBOX_MAX_PLAIN -> plaintext + 16L
        else -> OlcmWriter.estimateEncryptedSize(plaintext)
    }

    fun fitsEncrypted(plaintext: Long, effectiveLimit: Long): Boolean {
        // Empty or negative sizes never fit, whatever the limit.
        if (plaintext <= 0L) return false
        return estimateEncryptedBytes(plaintext) <= effectiveLimit
    }
}
