package ru.lorrolia.app.data.e2ee.media

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.SecureRandom

import ru.lorrolia.app.core.crypto.E2eeEncoding
import ru.lorrolia.app.core.crypto.LorroliaSecretBox

/** Encrypts outgoing plaintext for upload, returning the per-file key and sizes
 *  needed for the metadata envelope.
 *
 *  Small path (known size up to 1 MiB): a single in-memory secret-box pass over
 *  the whole buffer with a fresh random key and nonce.
 *
 *  Large / unknown-size path: streams via [OlcmWriter] to a sibling `.part` file,
 *  then moves it onto the caller's `largeTempFile`. */
class E2eeMediaFileEncryptor(
  private val secretBox: LorroliaSecretBox,
  private val olcmWriter: OlcmWriter,
  private val secureRandom: SecureRandom = SecureRandom(),
) {
  sealed interface EncryptResult {
    /** Small blob sealed in memory with a single secret-box pass. Zero OLCM
     *  header bytes. */
    data class Small(
      val ciphertext: ByteArray,
      val fileKey: ByteArray,
      val fileNonce: ByteArray,
      val plaintextSize: Long,
    ) : EncryptResult {
      /**
       * This zeroes the key and nonce arrays in place. Call it only after they are encoded into
       * the envelope. The ciphertext is not wiped.
       */
      override fun wipe() {
        fileKey.fill(0)
        fileNonce.fill(0)
      }
    }

    /** Large blob streamed to disk via OLCM. [encryptedFile] is the caller's
     *  `largeTempFile`; the writer's `.part` sibling is moved onto it. */
    data class Large(
      val encryptedFile: File,
      val fileKey: ByteArray,
      val plaintextSize: Long,
      val encryptedSize: Long,
    ) : EncryptResult {
      override fun wipe() { fileKey.fill(0) }
    }

    /** Plaintext exceeds the `maxPlaintextBytes` limit. */
    data object Oversize : EncryptResult

    /** Zero-byte plaintext. */
    data object Empty : EncryptResult

    /** Encryption failed. The large path has already deleted its `.part` file. */
    data object CryptoFailure : EncryptResult

    /** Disk I/O failed. The large path has already deleted the `.part` sibling. */
    data object IoFailure : EncryptResult

    /** Zero any sensitive byte arrays in this result. */
    fun wipe() {}
  }

  /** Encrypt [input] up to [maxPlaintextBytes]. See class docs for routing rules.
   *
   *  For the large path the OLCM stream is written to
   *  `largeTempFile.parentFile/<name>.part` and then moved onto `largeTempFile`.
   *
   *  [onProgress] is optional; the small path invokes it once on completion,
   *  the large path invokes it from the writer's callback. */
  fun encrypt(
    input: InputStream,
    knownPlainSize: Long?,
    maxPlaintextBytes: Long,
    largeTempFile: File,
    onProgress: ((bytesProcessed: Long, totalPlainBytes: Long?) -> Unit)? = null,
  ): EncryptResult {
    // A negative reported size is treated as unknown instead of being rejected.
    val knownSize = knownPlainSize?.takeIf { it >= 0 }
    if (knownSize != null && knownSize > maxPlaintextBytes) {
      return EncryptResult.Oversize
    }
    // A known size of zero returns Empty without reading the input.
    if (knownSize == 0L) return EncryptResult.Empty
    // Known sizes up to 1 MiB are sealed in memory in a single pass.
    if (knownSize != null && knownSize <= 1048576L) {
      // toInt cannot overflow here, since knownSize is at most 1048576.
      return encryptSmall(input, knownSize.toInt(), maxPlaintextBytes, onProgress)
    }
    if (knownSize == null) {
      return encryptUnknownSize(input, maxPlaintextBytes, largeTempFile, onProgress)
    }
    return encryptLarge(input, maxPlaintextBytes, largeTempFile, knownSize, onProgress)
  }

  // Reads into a buffer sized to the known plaintext length; any byte beyond it
  // means the size was misreported and the input is treated as oversize.
  private fun encryptSmall(
    input: InputStream,
    expected: Int,
    maxPlaintextBytes: Long,
    onProgress: ((Long, Long?) -> Unit)?,
  ): EncryptResult {
    val buf = ByteArray(expected)
    var off = 0
    while (off < expected) {
      // read may return fewer bytes than requested, so the loop continues until the buffer is full
      // or the stream ends.
      val read = input.read(buf, off, expected - off)
      if (read < 0) break
      off += read
    }
    // Right-sized when off < expected (a misreported size) — recopy only in that rare branch.
    val plain = when {
      off == 0 -> { buf.fill(0); return EncryptResult.Empty }
      // The extra read consumes one byte to prove the input ends at the reported size. If any byte
      // follows, the size was understated, and the whole input is rejected rather than silently
      // truncated.
      input.read() >= 0 || off > maxPlaintextBytes -> { buf.fill(0); return EncryptResult.Oversize }
      off == expected -> buf
      else -> buf.copyOf(off).also { buf.fill(0) }
    }
    return sealSmall(plain, onProgress)
  }

  // Unknown size: buffers up to 1 MiB. If the input ends there it is sealed in
  // memory; otherwise the buffered prefix, the byte read past it and the rest of
  // [input] are streamed to [encryptLarge].
  private fun encryptUnknownSize(
    input: InputStream,
    maxPlaintextBytes: Long,
    largeTempFile: File,
    onProgress: ((Long, Long?) -> Unit)?,
  ): EncryptResult {
    val expected = 1048576
    val buf = ByteArray(expected)
    var off = 0
    while (off < expected) {
      val read = input.read(buf, off, expected - off)
      if (read < 0) break
      off += read
    }
    if (off == 0) { buf.fill(0); return EncryptResult.Empty }
    // This one-byte probe tells exactly 1 MiB apart from longer input. A consumed byte is not
    // lost: it is replayed between the prefix and the remainder in the chained stream.
    val sentinel = input.read()
    if (sentinel < 0) {
      // off ≤ expected — this is a buffer of known exact length, same as encryptSmall.
      val plain = if (off == expected) buf else buf.copyOf(off).also { buf.fill(0) }
      // With no size known up front, the limit can only be checked after buffering. For example, a
      // 1000-byte limit with 5000 bytes read gives Oversize.
      return if (plain.size > maxPlaintextBytes) {
        plain.fill(0); EncryptResult.Oversize
      } else {
        sealSmall(plain, onProgress)
      }
    }
    // More than `expected` bytes — chain the consumed prefix and the already-read
    // sentinel byte with the unread remainder of `input`, and hand the combined
    // stream to the writer.
    val chained = SequenceInputStreamOf(buf, off, sentinel, input)
    // The total is null here, so progress callbacks report no total for this path.
    return encryptLarge(chained, maxPlaintextBytes, largeTempFile, knownHint = null, onProgress)
  }

  private fun encryptLarge(
    input: InputStream,
    maxPlaintextBytes: Long,
    largeTempFile: File,
    knownHint: Long?,
    onProgress: ((Long, Long?) -> Unit)?,
  ): EncryptResult {
    val fileKey = ByteArray(32).also(secureRandom::nextBytes)
    largeTempFile.parentFile?.mkdirs()
    // Output goes to a sibling `.part` file, so largeTempFile is only replaced by a complete
    // stream.
    val partFile = File(largeTempFile.parentFile, largeTempFile.name + ".part")
    return try {
      FileOutputStream(partFile).use { sink ->
        when (val result = olcmWriter.encryptTo(
          input,
          sink,
          fileKey,
          maxPlaintextBytes,
          { bytes -> onProgress?.invoke(bytes, knownHint) },
        )) {
          is OlcmWriter.Result.Ok -> if (result.plaintextBytes == 0L) {
            // Reached when the stream yields no bytes despite a reported non-zero size.
            fileKey.fill(0); partFile.delete(); EncryptResult.Empty
          } else {
            // Promote the finished `.part` onto the final name.
            if (!partFile.renameTo(largeTempFile)) {
              // Rename can fail across filesystems; fall back to copying.
              partFile.copyTo(largeTempFile, overwrite = true)
              partFile.delete()
            }
            EncryptResult.Large(
              encryptedFile = largeTempFile,
              fileKey = fileKey,
              plaintextSize = result.plaintextBytes,
              encryptedSize = result.encryptedBytes,
            )
          }
          // On the streaming path the writer enforces the limit while it reads.
          OlcmWriter.Result.Oversize -> { fileKey.fill(0); partFile.delete(); EncryptResult.Oversize }
          OlcmWriter.Result.CryptoFailure -> {
            fileKey.fill(0); partFile.delete(); EncryptResult.CryptoFailure
          }
          OlcmWriter.Result.IoFailure -> {
            fileKey.fill(0); partFile.delete(); EncryptResult.IoFailure
          }
        }
      }
    } catch (e: Exception) {
      // Any exception, including one from the copy fallback, maps to IoFailure. The key is never
      // returned on this path, so zeroing it here is final.
      fileKey.fill(0); partFile.delete(); EncryptResult.IoFailure
    }
  }

  private fun sealSmall(plain: ByteArray, onProgress: ((Long, Long?) -> Unit)?): EncryptResult {
    val plainLen = plain.size.toLong()
    val fileKey = ByteArray(32).also(secureRandom::nextBytes)
    val fileNonce = ByteArray(24).also(secureRandom::nextBytes)
    return try {
      val ciphertext = secretBox.seal(plain, fileNonce, fileKey)
      // The plaintext is zeroed before the null check, so both outcomes leave it cleared.
      plain.fill(0)
      if (ciphertext == null) {
        fileKey.fill(0); fileNonce.fill(0); EncryptResult.CryptoFailure
      } else {
        // Progress fires only on success, once, with processed equal to total.
        onProgress?.invoke(plainLen, plainLen)
        EncryptResult.Small(
          ciphertext = ciphertext,
          fileKey = fileKey,
          fileNonce = fileNonce,
          plaintextSize = plainLen,
        )
      }
    } catch (e: Exception) {
      plain.fill(0); fileKey.fill(0); fileNonce.fill(0); EncryptResult.CryptoFailure
    }
  }

  /** Standard base64 encoders for the metadata envelope. */
  fun encodeKeyB64(key: ByteArray): String = E2eeEncoding.encodeStandardBase64(key)
  fun encodeNonceB64(nonce: ByteArray): String = E2eeEncoding.encodeStandardBase64(nonce)

  companion object {
    /** Ciphertext size of the small path: plaintext plus the 16-byte tag. */
    fun estimateSmallEncrypted(plain: Long): Long =
      plain + 16L
  }
}
