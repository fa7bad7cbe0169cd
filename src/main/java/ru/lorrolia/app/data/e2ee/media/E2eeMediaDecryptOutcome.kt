package ru.lorrolia.app.data.e2ee.media

import java.io.File

/**
 * Result of decrypting one media blob: in memory (Bytes), into a part file (FileReady), or a
 * failure.
 */
sealed interface E2eeMediaDecryptOutcome {
    data class Bytes(val plaintext: ByteArray, val mime: String?) : E2eeMediaDecryptOutcome

    data class FileReady(
        val partFile: File,
        val mimeType: String?,
        val fileName: String?,
    ) : E2eeMediaDecryptOutcome

    data object Unsupported : E2eeMediaDecryptOutcome

    data object Malformed : E2eeMediaDecryptOutcome

    data object CryptoError : E2eeMediaDecryptOutcome
}
