/*
 * Decrypts end-to-end encrypted media either from an in-memory byte array or from a stream written
 * into a part file, returning an E2eeMediaDecryptOutcome either way. Both paths first pick a
 * format: a descriptor marked OLCM is taken as is, else the leading bytes are checked for the OLCM
 * magic, else the legacy secret-box scheme with the descriptor's nonce applies. OlcmReader result
 * codes fold into Unsupported, CryptoError or Malformed.
 */
package ru.lorrolia.app.data.e2ee.media

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

import ru.lorrolia.app.core.crypto.LorroliaSecretBox

class E2eeMediaDecryptor(
    private val secretBox: LorroliaSecretBox,
    private val olcmReader: OlcmReader = OlcmReader(secretBox),
) {
    @Throws(IOException::class)
    fun decryptSmall(ciphertext: ByteArray, descriptor: E2eeMediaDescriptor): E2eeMediaDecryptOutcome {
        val format = resolveFormat(descriptor, ciphertext)
        return when (format) {
            E2eeMediaFormat.OLCM -> {
                val out = ByteArrayOutputStream()
                // The whole plaintext is gathered in memory before wrapping; on any non-Ok result
                // the partly filled buffer is dropped.
                when (olcmReader.decryptTo(ciphertext.inputStream(), out, descriptor.fileKey)) {
                    OlcmReader.Result.Ok -> E2eeMediaDecryptOutcome.Bytes(out.toByteArray(), descriptor.mime)
                    OlcmReader.Result.UnsupportedVersion -> E2eeMediaDecryptOutcome.Unsupported
                    OlcmReader.Result.InvalidMagic,
                    OlcmReader.Result.Truncated,
                    OlcmReader.Result.MalformedLength,
                    OlcmReader.Result.TrailingGarbage -> E2eeMediaDecryptOutcome.Malformed
                    OlcmReader.Result.CryptoFailure -> E2eeMediaDecryptOutcome.CryptoError
                }
            }
            E2eeMediaFormat.LEGACY_SECRETBOX -> {
                // A legacy payload cannot be opened without the descriptor's nonce, so a missing
                // nonce counts as Malformed, not CryptoError.
                val nonce = descriptor.fileNonce ?: return E2eeMediaDecryptOutcome.Malformed
                // Inputs under 16 bytes are rejected before open is called; a null from open
                // becomes CryptoError.
                if (ciphertext.size < 16) return E2eeMediaDecryptOutcome.Malformed
                val plain = secretBox.open(ciphertext, nonce, descriptor.fileKey)
                    ?: return E2eeMediaDecryptOutcome.CryptoError
                E2eeMediaDecryptOutcome.Bytes(plain, descriptor.mime)
            }
        }
    }

    @Throws(IOException::class)
    fun decryptStreamingToPart(
        input: InputStream,
        partFile: File,
        descriptor: E2eeMediaDescriptor,
    ): E2eeMediaDecryptOutcome {
        // An existing BufferedInputStream is reused so mark/reset works on it; other streams get a
        // 64 KiB buffer.
        val buffered = if (input is BufferedInputStream) input else BufferedInputStream(input, 65536)
        // Peek at the header to detect the OLCM magic without consuming it.
        val marker = ByteArray(5)
        // The mark limit of 8 covers the 5-byte peek, and reset rewinds so the decoder later reads
        // the header again; an empty stream (read of -1) is Malformed.
        buffered.mark(8)
        val read = buffered.read(marker)
        if (read < 0) return E2eeMediaDecryptOutcome.Malformed
        buffered.reset()
        // At least 4 bytes must arrive before the magic check; a 2-byte read falls to the legacy
        // path unless the descriptor says OLCM.
        val isOlcm = read >= 4 && olcmReader.isOlcmMagic(marker)
        val format = when {
            descriptor.format == E2eeMediaFormat.OLCM -> E2eeMediaFormat.OLCM
            isOlcm -> E2eeMediaFormat.OLCM
            else -> E2eeMediaFormat.LEGACY_SECRETBOX
        }
        return try {
            // The part file is opened and truncated before decrypting, so a failed outcome can
            // leave it empty or partly written.
            partFile.outputStream().use { output ->
                when (format) {
                    E2eeMediaFormat.OLCM -> {
                        when (olcmReader.decryptTo(buffered, output, descriptor.fileKey)) {
                            OlcmReader.Result.Ok -> E2eeMediaDecryptOutcome.FileReady(
                                partFile = partFile,
                                mimeType = descriptor.mime,
                                fileName = E2eeMediaPayloadParser.sanitizeDisplayName(descriptor.name),
                            )
                            OlcmReader.Result.UnsupportedVersion -> E2eeMediaDecryptOutcome.Unsupported
                            OlcmReader.Result.CryptoFailure -> E2eeMediaDecryptOutcome.CryptoError
                            else -> E2eeMediaDecryptOutcome.Malformed
                        }
                    }
                    E2eeMediaFormat.LEGACY_SECRETBOX -> {
                        val nonce = descriptor.fileNonce ?: return E2eeMediaDecryptOutcome.Malformed
                        // Legacy payloads are read whole, since secretBox.open takes a complete
                        // array.
                        val payload = buffered.readBytes()
                        if (payload.size < 16) {
                            return E2eeMediaDecryptOutcome.Malformed
                        }
                        val plain = secretBox.open(payload, nonce, descriptor.fileKey)
                            ?: return E2eeMediaDecryptOutcome.CryptoError
                        output.write(plain)
                        plain.fill(0)
                        E2eeMediaDecryptOutcome.FileReady(
                            partFile = partFile,
                            mimeType = descriptor.mime,
                            fileName = E2eeMediaPayloadParser.sanitizeDisplayName(descriptor.name),
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, including I/O errors while reading or writing, becomes Malformed
            // instead of propagating.
            E2eeMediaDecryptOutcome.Malformed
        }
    }

    private fun resolveFormat(
        descriptor: E2eeMediaDescriptor,
        ciphertext: ByteArray,
    ): E2eeMediaFormat = when {
        // An explicit OLCM descriptor wins; otherwise a 3-byte ciphertext is never probed and goes
        // legacy.
        descriptor.format == E2eeMediaFormat.OLCM -> E2eeMediaFormat.OLCM
        ciphertext.size >= 4 && olcmReader.isOlcmMagic(ciphertext) -> E2eeMediaFormat.OLCM
        else -> E2eeMediaFormat.LEGACY_SECRETBOX
    }
}
